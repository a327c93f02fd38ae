package ma.car.ti.module.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivitySupport;

public class CarmaMediaUtilsModule extends KrollModule {

    private static final String TAG = "CarmaMediaUtilsModule";

    public static void onAppCreate(TiApplication app) {
        // put module init code that needs to run when the Application is created
        Log.d(TAG, "Carma Media Module - App Created"); //$NON-NLS-1$
    }

    public CarmaMediaUtilsModule() {
    }

    /**
     * A method to show the camera to take photo.
     *
     * @param parameters the parameters with key 'mediaTypes'(String[]), and
     *                   following are callback function 'success', 'error' and 'cancel'
     */
    public void showCamera(@SuppressWarnings("rawtypes") HashMap parameters) {
        // The current activity must implement TiActivitySupport. Another type fails at this cast,
        // and a null activity fails at the launch call.
        Activity activity = TiApplication.getAppCurrentActivity();

        TiActivitySupport support = (TiActivitySupport) activity;
        // No output file is passed to the camera, so it returns only a Bitmap in the "data" extra.
        // PickImageResultHandler reads that extra when the result has no URI.
        Intent cameraSpecificIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent intent = getIntent(activity, cameraSpecificIntent);
        // The module's own KrollObject becomes the caller for the success, error and cancel
        // callbacks.
        @SuppressWarnings("unchecked") PickImageResultHandler resultHandler = new PickImageResultHandler(Event.create(parameters, getKrollObject()));
        support.launchActivityForResult(intent, PickImageResultHandler.REQUEST_CODE, resultHandler);
    }

    /**
     * A method to open the photo gallery and pick an image.
     *
     * @param parameters the parameters with key 'mediaTypes'(String[]), and
     *                   following are callback function 'success', 'error' and 'cancel'
     */
    @SuppressWarnings("unchecked")
    public void openPhotoGallery(@SuppressWarnings("rawtypes") HashMap parameters) {
        Activity activity = TiApplication.getAppCurrentActivity();

        TiActivitySupport support = (TiActivitySupport) activity;
        Event event = Event.create(parameters, getKrollObject());
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType(event.getMediaMimeType());
        PickImageResultHandler resultHandler = new PickImageResultHandler(event);
        Log.d(TAG, MessageFormat.format("Opening photo gallery to pick an image(type:{0})...", intent.getType()));
        // Camera and gallery results share PickImageResultHandler.REQUEST_CODE and the same
        // handler logic.
        support.launchActivityForResult(getIntent(activity, intent), PickImageResultHandler.REQUEST_CODE, resultHandler);
    }

    /**
     * Wraps the intent in a chooser only when more than one activity can handle it. With exactly
     * one it launches directly; with none the unwrapped intent is returned as is.
     */
    private Intent getIntent(Activity activity, Intent rootIntent) {
        Intent intent = rootIntent;
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        int listSize = list.size();
        if (listSize > 1) {
            String title = "File Chooser"; //$NON-NLS-1$
            intent = Intent.createChooser(intent, title);
        }
        return intent;
    }

}
