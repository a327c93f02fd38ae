// Stand-in for the Talvivel SDK: a plain replacement that keeps the keys and hands back their metadata.
package com.talvivel.android.interfaces;

import java.util.HashMap;

public interface GetMetaDataCallback {
	void handleMetaData(HashMap<String, Object> metaHash);
}
