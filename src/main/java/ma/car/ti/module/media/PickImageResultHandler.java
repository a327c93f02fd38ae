/*
 * Receives the result of the camera or gallery activity launched with REQUEST_CODE and sends the
 * outcome to the JavaScript callbacks held in the Event. A cancel calls the cancel callback at
 * once. On success a background task turns the returned image into a TiBlob, and on the main
 * thread its result goes to the success callback under "media", or to the error callback when no
 * image was produced. Every callback is called asynchronously on the event's caller, and an absent
 * callback is skipped.
 */
package ma.car.ti.module.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import ma.car.ti.module.media.utils.IOUtils;
import ma.car.ti.module.media.utils.MediaUtils;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.io.TiBaseFile;
import org.appcelerator.titanium.io.TiFileFactory;
import org.appcelerator.titanium.util.TiActivityResultHandler;

public class PickImageResultHandler implements TiActivityResultHandler {

    /**
     * Must match the code passed to launchActivityForResult, and results with any other code are
     * ignored.
     */
    public static final int REQUEST_CODE = 13057;
    private static final String TAG = "PickImageResultHandler";
    /**
     * One shared empty dictionary is passed to every callback that gets no data.
     */
    private static final KrollDict EMPTY_PARAMETERS = new KrollDict();
    private static final String PHOTO_CHECKER_TAG = "CheckThePhoto";

    private Event event;

    /**
     * Rejecting null here lets later callbacks read the event without null checks.
     */
    public PickImageResultHandler(Event event) {
        if (event == null) {
            throw new NullPointerException("Paramter event can not be null.");
        }
        this.event = event;
    }

    @Override
    public void onError(Activity activity, int requestCode, Exception e) {
        if (PickImageResultHandler.REQUEST_CODE != requestCode) {
            Log.v(TAG, MessageFormat.format("Request({0}) can not be handled by CameraResultHandler, igrone it.",
                    requestCode));
            return;
        }
        Log.v(TAG, MessageFormat.format("Getting an error({1}) for the request({0})...", e.getClass().getSimpleName(),
                requestCode));
        // The exception is only logged, and the error callback gets no details.
        executeAsync(event.getError(), event.getCaller(), EMPTY_PARAMETERS);
    }

    @Override
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE != requestCode) {
            Log.v(TAG, MessageFormat.format("Request({0}) can not be handled by CameraResultHandler, igrone it.",
                    requestCode));
            return;
        }
        Log.v(TAG, MessageFormat.format("Getting result({0}) for the request({1})...", resultCode, requestCode));
        // A result code other than RESULT_CANCELED or RESULT_OK triggers no callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            executeAsync(event.getCancel(), event.getCaller(), EMPTY_PARAMETERS);
        } else if (resultCode == Activity.RESULT_OK) {
            AsyncTask<Object, Void, TiBlob> getImageTask = getTask();
            // The application context and the result intent go in this order, because
            // doInBackground casts parameters[0] and parameters[1] back to these types.
            getImageTask.execute(activity.getApplicationContext(), data);
        }
    }

    private AsyncTask<Object, Void, TiBlob> getTask() {
        AsyncTask<Object, Void, TiBlob> getImageTask = new AsyncTask<Object, Void, TiBlob>() {
            @Override
            protected TiBlob doInBackground(Object... parameters) {
                TiBlob rc = null;

                Context context = (Context) parameters[0];
                Intent data = (Intent) parameters[1];

                // A gallery pick returns the image URI. A camera capture without an output URI
                // returns a small Bitmap under the "data" extra, which the else branch reads.
                Uri uri = data.getData();
                if (uri != null) { // photo is from gallery
                    Log.v(TAG, MessageFormat.format("Picked image url is {0}.", uri));
                    try {
                        // No file, or a path that is not a regular file, leaves rc null, and so
                        // does an IOException caught below. Each of these ends in the error
                        // callback.
                        File outFile = MediaUtils.getRotatedImageFile(context, uri);
                        if (outFile != null && outFile.isFile()) {
                            checkPhotoIfDebugging(outFile);
                            TiBaseFile tiFile = TiFileFactory.createTitaniumFile(outFile.getAbsolutePath(), true);
                            rc = TiBlob.blobFromFile(tiFile);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null) {
                        rc = TiBlob.blobFromImage(bitmap);
                    }
                }
                return rc;
            }

            private void checkPhotoIfDebugging(File outFile) throws IOException, FileNotFoundException {
                // The copy is made only when the CheckThePhoto log tag is enabled at DEBUG level.
                if (Log.isLoggable(PHOTO_CHECKER_TAG, Log.DEBUG)) {
                    // The millisecond timestamp keeps each copy's name unique, for example
                    // _cache1700000000000.png.
                    String fileName = MessageFormat.format("_cache{0}.png", System.currentTimeMillis());
                    File extFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
                    Log.d(PHOTO_CHECKER_TAG, "Cached photo lies at " + extFile + ", and check it ~");
                    // The copy is written into the shared public Pictures directory, where it can
                    // be inspected outside the app.
                    IOUtils.copy(new FileInputStream(outFile), new FileOutputStream(extFile));
                }
            }

            @Override
            protected void onPostExecute(TiBlob blob) {
                super.onPostExecute(blob);
                // Runs on the main thread after doInBackground. A null blob means neither branch
                // produced an image.
                if (blob == null) {
                    executeAsync(getEvent().getError(), getEvent().getCaller(), EMPTY_PARAMETERS);
                } else {
                    KrollDict parameters = new KrollDict();
                    // The image reaches JavaScript under the key "media".
                    parameters.put("media", blob);
                    executeAsync(getEvent().getSuccess(), getEvent().getCaller(), parameters);
                }
            }
        };
        return getImageTask;
    }

    protected Event getEvent() {
        return this.event;
    }

    protected void setEvent(Event event) {
        this.event = event;
    }

    void executeAsync(KrollFunction fn, KrollObject that, KrollDict dict) {
        // A callback left out of the parameters is null and is skipped.
        if (fn != null) {
            fn.callAsync(that, dict);
        }
    }

}
