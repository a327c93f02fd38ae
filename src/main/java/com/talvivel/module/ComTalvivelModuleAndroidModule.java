/*
 * Exposes Talvivel to Titanium JavaScript. setAppKey passes the app key, the secret key and the
 * current activity to Talvivel, and relays the metadata that Talvivel reports later into a
 * JavaScript callback. getMetaData returns Talvivel's metadata as text. The remaining members log
 * and return fixed strings, and no state is kept between calls.
 */
package com.talvivel.module;

import android.app.Activity;

import com.talvivel.android.Talvivel;
import com.talvivel.android.interfaces.GetMetaDataCallback;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class ComTalvivelModuleAndroidModule extends KrollModule
{
    private static final String TAG = "ComTalvivelModuleAndroidModule";


    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
    }

    public String example()
    {
        Log.d(TAG, "example called");
        return "hello world";
    }
    
    public String getMetaData()
    {
        Log.d(TAG, "Get Meta Data");
        // The map's toString gives text in the form {key=value, ...}, not JSON.
        return Talvivel.getMetaDataAsHash().toString();
    }
    
    /**
     * Returns as soon as the keys are handed to Talvivel; the callback may run later.
     */
    public String setAppKey(String appKey,String secretKey,final KrollFunction callback)
    {
    	Log.d(TAG, "App Key setting...");
    	TiApplication application = TiApplication.getInstance();
		Activity currentActivity = application.getCurrentActivity();

		Talvivel.setAppKeyAndSecretKey(currentActivity,appKey,secretKey, new GetMetaDataCallback() {

                public void handleMetaData(HashMap<String, Object> metaHash)
                {
                	Log.d(TAG, "handleMetaData returning from callback"+metaHash.toString());
                    // The JavaScript callback receives this module's Kroll object as its this
                    // value and the metadata map as its argument.
                    callback.call(getKrollObject(), metaHash);
                }

        });
        
		Log.d(TAG, "App Key Set");
        return "Done setting Talvivel";
    }
    

    
    // Methods
    public String getExampleProp()
    {
        Log.d(TAG, "get example property");
        return "hello world";
    }

    // Properties
    public void setExampleProp(String value) {
        // The value is only logged and nothing is stored, so getExampleProp keeps returning the
        // fixed string.
        Log.d(TAG, "set example property: " + value);
    }
}
