/*
 * Saves and restores one user's list of onsite geofence states as a text file in the app cache
 * directory, one comma-separated line per state. config binds the helper to an API object and
 * derives the file name from its user id. read parses the file back into states, persist
 * overwrites it with a given collection, and transitive deletes it. All three share one lock, so
 * calls on the same instance reach the file one at a time, and all three do nothing until config
 * has run.
 */
package ma.car.ti.module.location.tracker.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ma.car.ti.module.location.tracker.backend.CarmaApi;
import ma.car.ti.module.location.tracker.utils.ModuleUtil;
import ma.car.ti.module.location.tracker.vo.Geofence;
import ma.car.ti.module.location.tracker.vo.OnsiteGeofenceState;

import org.appcelerator.kroll.common.Log;

public class GeofencePersistHelper {

	public final static String TAG = "GPHelper";

	/**
	 * The user id is turned into a string first so MessageFormat inserts it verbatim; passed as a
	 * number, it would get locale grouping, e.g. 12345 becoming geofences_12,345.
	 */
	public final static String FILE_NAME_FORMAT = "geofences_{0}";

	/**
	 * Fields are id, latitude, longitude, radius and level id. toLine passes each one as a string
	 * so no grouping comma can split a field, e.g. an id of 1234 is written as 1234, not 1,234.
	 */
	private static final String LINE_FORMAT = "{0},{1},{2},{3},{4}";

	private Context context;

	private CarmaApi api;

	private String filename;

	private final Lock lock = new ReentrantLock();

	public GeofencePersistHelper(Context context, CarmaApi api) {
		this.context = context;
		if (api != null) {
			config(api);
		}
	}

	/**
	 * Until this runs, either here or through the constructor, read returns an empty list and
	 * persist and transitive do nothing. Calling it again points the helper at the new user's
	 * file.
	 */
	public void config(CarmaApi api) {
		this.api = api;
		this.filename = MessageFormat.format(FILE_NAME_FORMAT, this.api.getUserId() + "");
	}

	/**
	 * Returns a fresh list with one state per line. It returns an empty immutable list when the
	 * helper is unconfigured or the file cannot be opened, e.g. before the first persist. A
	 * malformed line throws out of parsing, and the finally block still releases the lock.
	 */
	public List<OnsiteGeofenceState> read() {
		if (this.api == null) {
			return Collections.emptyList();
		} else {
			List<OnsiteGeofenceState> states;
			BufferedReader reader = null;
			try {
				lock.lock();
				File f = ModuleUtil.getFile(ModuleUtil.getCacheDir(context), filename);
				states = new ArrayList<OnsiteGeofenceState>();

				reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				String line;
				while ((line = reader.readLine()) != null) {
					OnsiteGeofenceState state = toOnsiteGeofenceState(line);
					states.add(state);
				}
			} catch (IOException e) {
				Log.e(TAG, "Can not find file '" + filename + "' from app cache directory.", e);
				states = Collections.emptyList();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				lock.unlock();
			}
			return states;
		}
	}

	/**
	 * The stream is not opened in append mode, so the file ends up holding exactly the given
	 * collection; an empty collection leaves an empty file. A failure to open the file is logged,
	 * not thrown.
	 */
	public void persist(Collection<OnsiteGeofenceState> states) {
		if (this.api == null) {
			return;
		} else {
			PrintWriter out = null;
			try {
				lock.lock();
				File f = ModuleUtil.getFile(ModuleUtil.getCacheDir(context), filename);

				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
				for (OnsiteGeofenceState state : states) {
					String line = toLine(state);
					out.println(line);
				}
			} catch (IOException e) {
				Log.e(TAG, "Can not find file '" + filename + "' from app cache directory.", e);
			} finally {
				if (out != null) {
					out.close();
				}
				lock.unlock();
			}
		}
	}

	/**
	 * Deletes the current user's file, so a later read finds nothing and returns an empty list.
	 */
	public void transitive() {
		if (this.api == null) {
			return;
		} else {
			try {
				lock.lock();
				File f = ModuleUtil.getFile(ModuleUtil.getCacheDir(context), filename);
				if (f != null) {
					f.delete();
				}
			} catch (IOException e) {
				Log.e(TAG, "Can not find file '" + filename + "' from app cache directory.", e);
			} finally {
				lock.unlock();
			}
		}
	}

	private OnsiteGeofenceState toOnsiteGeofenceState(String line) {
		// The limit of -1 keeps trailing empty fields, so a missing last value reaches
		// Integer.parseInt as an empty string instead of shortening the array.
		String[] datas = line.split(",", -1);

		Geofence geofence = new Geofence();
		geofence.setId(Long.parseLong(datas[0]));
		geofence.setLatitude(Double.parseDouble(datas[1]));
		geofence.setLongitude(Double.parseDouble(datas[2]));
		geofence.setRadius(Float.parseFloat(datas[3]));
		LocationRequestLevel level = LocationRequestLevel.getById(Integer.parseInt(datas[4]));

		return new OnsiteGeofenceState(geofence.getId(), geofence, level);
	}

	private String toLine(OnsiteGeofenceState state) {
		Geofence g = state.getRef();
		return MessageFormat.format(LINE_FORMAT, g.getId() + "", g.getLatitude() + "", g.getLongitude() + "",
				g.getRadius() + "", state.getLevel().getId() + "");
	}

}
