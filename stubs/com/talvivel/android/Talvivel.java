// Stand-in for the Talvivel SDK: a plain replacement that keeps the keys and hands back their metadata.
package com.talvivel.android;

import android.app.Activity;

import com.talvivel.android.interfaces.GetMetaDataCallback;

import java.util.HashMap;

public class Talvivel {
	private static HashMap<String, Object> metaData = new HashMap<String, Object>();

	/**
	 * Keeps the keys for the activity's app and calls back with the metadata they give.
	 */
	public static void setAppKeyAndSecretKey(Activity activity, String appKey, String secretKey,
			GetMetaDataCallback callback) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appKey", appKey);
		data.put("packageName", activity == null ? null : activity.getPackageName());
		metaData = data;
		if (callback != null) {
			callback.handleMetaData(new HashMap<String, Object>(data));
		}
	}

	public static HashMap<String, Object> getMetaDataAsHash() {
		return metaData;
	}
}
