/*
 * Holds the user id, token and base URI used to reach the backend, compares instances by all three
 * fields, and can be built from a Titanium KrollDict or read back from the private
 * SharedPreferences file named by PREF_NAME. persist writes the three values, transitive removes
 * them, and createFromSP rebuilds an instance only when all three are present.
 */
package ma.car.ti.module.location.tracker.backend;

import android.content.Context;
import android.content.SharedPreferences;

import org.appcelerator.kroll.KrollDict;

public class CarmaApi {

	/**
	 * The PREF_ keys name entries in the SharedPreferences file, while the _KEY constants below
	 * are the keys that newInstance reads from the KrollDict.
	 */
	public static final String PREF_NAME = "carma.api";
	public static final String PREF_USERID = "userId";
	public static final String PREF_TOKEN = "token";
	public static final String PREF_URI = "baseUri";

	public static final String USER_ID_KEY = "userId";
	public static final String USER_TOKEN_KEY = "userToken";
	public static final String BASE_URI_KEY = "apiUrl";

	private long userId;
	private String token;
	private String baseUri;

	public CarmaApi(){}
	
	public CarmaApi(long userId, String token, String baseUri){
		this.userId = userId;
		this.token = token;
		this.baseUri = baseUri;
	}
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((baseUri == null) ? 0 : baseUri.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CarmaApi other = (CarmaApi) obj;
		if (baseUri == null) {
			if (other.baseUri != null)
				return false;
		} else if (!baseUri.equals(other.baseUri))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}

	public static CarmaApi newInstance(KrollDict props) {
		CarmaApi api = new CarmaApi();
		// All three keys must be present, or get returns null and toString throws. The user id is
		// parsed with Integer.parseInt, so a value outside int range throws NumberFormatException
		// even though the field is a long.
		api.setUserId(Integer.parseInt(props.get(USER_ID_KEY).toString()));
		api.setToken(props.get(USER_TOKEN_KEY).toString());
		api.setBaseUri(props.get(BASE_URI_KEY).toString());
		return api;
	}

	public void persist(Context context) {
		SharedPreferences carmaApiPreferences = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = carmaApiPreferences.edit();
		edit.putLong(PREF_USERID, getUserId());
		edit.putString(PREF_TOKEN, getToken());
		edit.putString(PREF_URI, getBaseUri());
		// apply updates the in-memory preferences at once and writes to disk asynchronously,
		// without reporting failure.
		edit.apply();
	}

	public static void transitive(Context context) {
		SharedPreferences carmaApiPreferences = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = carmaApiPreferences.edit();
		// Once these keys are removed, createFromSP returns null until persist runs again.
		edit.remove(PREF_USERID);
		edit.remove(PREF_TOKEN);
		edit.remove(PREF_URI);
		edit.apply();
	}

	public static CarmaApi createFromSP(Context context) {
		SharedPreferences carmaApiPreferences = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		long userId = carmaApiPreferences.getLong(PREF_USERID, 0L);
		String token = carmaApiPreferences.getString(PREF_TOKEN, null);
		String baseUri = carmaApiPreferences.getString(PREF_URI, null);

		// A user id of 0 counts as missing because 0 is also the default value, so an account with
		// id 0 can never be restored.
		if (userId != 0 && token != null && baseUri != null) {
			return new CarmaApi(userId, token, baseUri);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return "CarmaApi [userId=" + userId + ", token=" + token + ", baseUri="
				+ baseUri + "]";
	}
}
