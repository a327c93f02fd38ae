/*
 * Checks that the media module's camera and gallery picks end in the success, error or cancel
 * callback, and that a picked image arrives decoded, turned and scaled. Each test starts
 * CarmaActivity and installs MediaStoreProvider under the media store authority, so a picked
 * content URI resolves to a JPEG written by jpeg(). The module launches an activity for result;
 * launched() takes that intent, and receiveResult hands back a result as a picker would. media()
 * waits for a callback and decodes the image from the success blob. The last test calls MediaUtils
 * directly to pin down its sampling, rotation and quality rules.
 */
package ma.car.ti.module.media;

import static com.lanvinor.avegodriver.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ma.car.ti.module.media.utils.MediaUtils;

import org.appcelerator.titanium.TiBlob;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /** The device's media store: one image, served with its _data path or, without it, as a stream. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The one image served for every item, set by each test.
         */
        static File image;
        /**
         * withDataColumn decides whether queries offer a _data path; deleted makes queries return
         * no row. All three are static, so the provider instance and the test share them.
         */
        static boolean withDataColumn, deleted;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> columns = new ArrayList<String>();
            List<Object> row = new ArrayList<Object>();
            // Only the display name and, when enabled, _data are answered; any other requested
            // column is left out of the cursor.
            for (String column : projection) {
                if (MediaStore.MediaColumns.DISPLAY_NAME.equals(column)) {
                    columns.add(column);
                    row.add(image.getName());
                } else if (MediaStore.MediaColumns.DATA.equals(column) && withDataColumn) {
                    columns.add(column);
                    row.add(image.getAbsolutePath());
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            // A deleted item still has its columns but no row.
            if (!deleted) {
                cursor.addRow(row.toArray());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // ExifInterface asks the media store for any file's original format: serve only items.
            if (!uri.getPath().contains("/media/")) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            // Every item opens the same image, read-only.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private CarmaActivity activity;
    /**
     * Callbacks that record every call; setUp makes new ones for each test.
     */
    private Host.Fn success, error, cancel;
    /**
     * Arguments for showCamera and openPhotoGallery: photos only, with the three callbacks.
     */
    private HashMap parameters;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CarmaActivity.class);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        success = new Host.Fn();
        error = new Host.Fn();
        cancel = new Host.Fn();
        parameters = new HashMap();
        parameters.put("mediaTypes", new Object[] { "photo" });
        parameters.put("success", success);
        parameters.put("error", error);
        parameters.put("cancel", cancel);
        // deleted is reset here because it is static. image and withDataColumn are set by each
        // test that needs them.
        MediaStoreProvider.deleted = false;
    }

    /**
     * Writes a width-by-height JPEG at quality 90 to a temp file, then sets its EXIF orientation
     * tag to the given value.
     */
    static File jpeg(int width, int height, int orientation) throws Exception {
        // Gallery folders often hold a space, as in "Camera Roll".
        File file = File.createTempFile("camera roll ", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed before ExifInterface opens the file, so it reads the whole JPEG.
        out.close();
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * Takes the next activity started for result and checks that it carries
     * PickImageResultHandler's request code.
     */
    private ShadowActivity.IntentForResult launched() {
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PickImageResultHandler.REQUEST_CODE, launched.requestCode);
        return launched;
    }

    /**
     * Waits for either callback, fails if error was called, and decodes the media blob from the
     * first success.
     */
    private Bitmap media() throws Exception {
        waitFor(() -> success.calls.size() + error.calls.size() > 0);
        assertTrue(error.calls.isEmpty());
        return ((TiBlob) success.calls.get(0).get("media")).getImage();
    }

    @Test
    public void cameraThumbnailReachesSuccess() throws Exception {
        new CarmaMediaUtilsModule().showCamera(parameters);
        ShadowActivity.IntentForResult launched = launched();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, launched.intent.getAction());
        // A camera result carries a 160 by 120 thumbnail in the data extra, and that width reaches
        // success.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, result);
        assertEquals(160, media().getWidth());
    }

    @Test
    public void galleryImageIsTurnedAndScaled() throws Exception {
        // A 2400 by 1600 image tagged ROTATE_90; turned, it is 1600 by 2400.
        MediaStoreProvider.image = jpeg(2400, 1600, ExifInterface.ORIENTATION_ROTATE_90);
        MediaStoreProvider.withDataColumn = true;
        new CarmaMediaUtilsModule().openPhotoGallery(parameters);
        ShadowActivity.IntentForResult launched = launched();
        assertEquals(Intent.ACTION_PICK, launched.intent.getAction());
        assertEquals("image/*", launched.intent.getType());
        // An item under the images collection, which the provider answers with a _data path.
        Intent result = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, result);
        Bitmap media = media();
        // 1600 by 2400 becomes 400 by 600: a quarter of each side, with the 2:3 ratio kept.
        assertEquals(400, media.getWidth());
        assertEquals(600, media.getHeight());
    }

    @Test
    public void providerWithoutPathGivesItsStream() throws Exception {
        MediaStoreProvider.image = jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_90);
        // Without _data, the image has to be read through openFile.
        MediaStoreProvider.withDataColumn = false;
        new CarmaMediaUtilsModule().openPhotoGallery(parameters);
        shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals(300, media().getWidth());

        // A file URI, which no provider answers, gives its stream too.
        success.calls.clear();
        new CarmaMediaUtilsModule().openPhotoGallery(parameters);
        shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(240, 200, 1))));
        assertEquals(240, media().getWidth());
    }

    @Test
    public void httpImageIsDownloaded() throws Exception {
        final byte[] photo = java.nio.file.Files.readAllBytes(jpeg(320, 240, 1).toPath());
        // A local HTTP server on a free port serves the photo with status 200, and a small HTML
        // page with 404.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        server.createContext("/missing.jpg", exchange -> {
            byte[] page = "<html>Not Found</html>".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            new CarmaMediaUtilsModule().openPhotoGallery(parameters);
            shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK, new Intent()
                    .setData(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg")));
            assertEquals(320, media().getWidth());

            // An error status is no image.
            new CarmaMediaUtilsModule().openPhotoGallery(parameters);
            shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK, new Intent()
                    .setData(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.jpg")));
            // The 404 body is HTML, not an image: error gets one call while success keeps its
            // single call from the first pick.
            waitFor(() -> error.calls.size() == 1);
            assertEquals(1, success.calls.size());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void cancelFailureAndOtherRequests() throws Exception {
        new CarmaMediaUtilsModule().showCamera(parameters);
        // A cancelled camera result calls cancel once.
        shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancel.calls.size());

        // No readable image: error.
        MediaStoreProvider.image = new File("/nonexistent/photo.jpg");
        MediaStoreProvider.withDataColumn = true;
        new CarmaMediaUtilsModule().openPhotoGallery(parameters);
        shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        waitFor(() -> error.calls.size() == 1);

        // A launch that fails: error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new CarmaMediaUtilsModule().showCamera(parameters);
        assertEquals(2, error.calls.size());

        // Results of another request are not this handler's.
        PickImageResultHandler handler = new PickImageResultHandler(Event.create(parameters, null));
        handler.onResult(activity, 1, Activity.RESULT_CANCELED, null);
        handler.onError(activity, 1, new RuntimeException());
        assertEquals(1, cancel.calls.size());
        assertEquals(2, error.calls.size());
        assertTrue(success.calls.isEmpty());
    }

    @Test
    public void itemsThatGiveNoImageCallError() throws Exception {
        File notAnImage = File.createTempFile("notes ", ".jpg");
        java.nio.file.Files.write(notAnImage.toPath(), "not an image".getBytes());
        // A deleted item, a file that does not decode, a stream that does not decode.
        Object[][] cases = { { jpeg(300, 200, 1), true, true }, { notAnImage, true, false }, { notAnImage, false, false } };
        for (int i = 0; i < cases.length; i++) {
            MediaStoreProvider.image = (File) cases[i][0];
            MediaStoreProvider.withDataColumn = (Boolean) cases[i][1];
            MediaStoreProvider.deleted = (Boolean) cases[i][2];
            if (MediaStoreProvider.deleted) {
                // The deleted case also removes the file, so no path could reach it.
                MediaStoreProvider.image.delete();
            }
            new CarmaMediaUtilsModule().openPhotoGallery(parameters);
            shadowOf(activity).receiveResult(launched().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + (4 + i))));
            // Each case must add exactly one more error call.
            final int errors = i + 1;
            waitFor(() -> error.calls.size() == errors);
        }
        assertTrue(success.calls.isEmpty());
    }

    @Test
    public void sampleSizeAndRotationRules() throws Exception {
        // Halved until both sides fit: 2048 once, 2052 twice.
        assertEquals(1024, MediaUtils.loadImage(jpeg(2048, 600, 1), MediaUtils.ScaleMode.LARGE).getWidth());
        assertEquals(513, MediaUtils.loadImage(jpeg(2052, 600, 1), MediaUtils.ScaleMode.LARGE).getWidth());
        // SMALL scales further: the 1600 side ends at 200, one eighth of it.
        assertEquals(200, MediaUtils.loadImage(jpeg(400, 1600, 1), MediaUtils.ScaleMode.SMALL).getHeight());
        // A null file gives null and no exception.
        assertNull(MediaUtils.loadImage(null, MediaUtils.ScaleMode.LARGE));

        // ROTATE_180 keeps the width at 300 and ROTATE_270 swaps it to 200. A horizontal flip
        // keeps 300.
        assertEquals(300, MediaUtils.loadRotatedImage(jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_180), MediaUtils.ScaleMode.LARGE).getWidth());
        assertEquals(200, MediaUtils.loadRotatedImage(jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_270), MediaUtils.ScaleMode.LARGE).getWidth());
        assertEquals(300, MediaUtils.loadRotatedImage(jpeg(300, 200, ExifInterface.ORIENTATION_FLIP_HORIZONTAL), MediaUtils.ScaleMode.LARGE).getWidth());

        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Quality 0 still produces bytes. Values just outside 0 to 1 must throw
        // IllegalArgumentException.
        assertTrue(MediaUtils.convertBitmapToInputStream(bitmap, Bitmap.CompressFormat.JPEG, 0).read() != -1);
        for (float quality : new float[] { -0.01f, 1.01f }) {
            try {
                MediaUtils.convertBitmapToInputStream(bitmap, Bitmap.CompressFormat.JPEG, quality);
                fail("quality " + quality);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
