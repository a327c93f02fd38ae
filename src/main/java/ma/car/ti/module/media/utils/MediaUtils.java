package ma.car.ti.module.media.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import junit.framework.Assert;

public class MediaUtils {
	

    /**
     * Entries are compared with CURRENT_DEVICE as exact, case-sensitive BRAND/PRODUCT/DEVICE
     * strings.
     */
    private static final CopyOnWriteArrayList<String> DEVICES = new CopyOnWriteArrayList<String>();

    /**
     * Built once when the class loads, in the same shape as the entries, e.g.
     * "generic/sdk/generic".
     */
    private static final String CURRENT_DEVICE = Build.BRAND + "/" + Build.PRODUCT +
            "/" + Build.DEVICE;
	
    static {
        DEVICES.add("android-devphone1/dream_devphone/dream");
        DEVICES.add("generic/sdk/generic");
        DEVICES.add("vodafone/vfpioneer/sapphire");
        DEVICES.add("tmobile/kila/dream");
        DEVICES.add("verizon/voles/sholes");
        DEVICES.add("google_ion/google_ion/sapphire");

    }
    public static final ScaleMode DEFAULT_SCALE = ScaleMode.LARGE;

    /**
     * Each mode is an upper bound on the decoded size. The sample size keeps halving until both
     * dimensions fit.
     */
    public static enum ScaleMode {
        THUMBNAIL(64, 64),
        SMALL(256, 256),
        MIDDLE(512, 512),
        LARGE(1024, 1024),
        X_LARGE(2048, 2048);

        private final int maxWidth, maxHeight;

        private ScaleMode(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }
    }

	
	
	
	/**
     * Returns true iff the device has a bug where images returned by the [image picker] camera
     * app are upside-down. Device generations
     * are identified based on the following:
     * <p/>
     * android.os.Build.BRAND;
     * android.os.Build.PRODUCT;
     * android.os.Build.DEVICE;
     *
     * @return true if device has a bug with camera images being upside down
     */
    public static boolean hasImageCaptureBug () {
        return DEVICES.contains(CURRENT_DEVICE);
    }

    
	/**
	 * Uses DEFAULT_SCALE, so images are bounded to 1024x1024.
	 */
	public static InputStream loadRotatedImage(Context context, Uri path) throws IOException{
	    final ContentResolver resolver = context.getContentResolver();

		return read(resolver, path, DEFAULT_SCALE);
	}
	

	/**
	 * Returns null when nothing could be loaded. Otherwise it returns a temp file in the default
	 * temp directory, which is never deleted here.
	 */
	public static File getRotatedImageFile(Context context, Uri path) throws IOException {
		File rotatedImageFile = null;
		InputStream rotatedImageIs = null;
		try {
			rotatedImageIs = loadRotatedImage(context, path);
			if (rotatedImageIs != null) {
				rotatedImageFile =  File.createTempFile("image_manipulation_" + System.currentTimeMillis(), null);
				OutputStream rotatedImageOs = null;
				
				try {
					rotatedImageOs = new FileOutputStream(rotatedImageFile);
					IOUtils.copy(rotatedImageIs, rotatedImageOs);
				} finally {
					// The output is closed even when the copy throws. A partly written temp file
					// is left behind, and the exception propagates.
					IOUtils.closeQuietly(rotatedImageOs);
				}
	
			}
		} finally {
			IOUtils.closeQuietly(rotatedImageIs);
		}
		return rotatedImageFile;
	}
	
	/**
     * Loads an input stream for the given image path. Local images are rotated according to
     * their EXIF orientation and scaled down to fit the given {@link ScaleMode}, by a number
     * of times which is a power of 2.
     *
     * @param context   Context.
     * @param path      Path to the image.
     * @param scaleMode Scale mode, must not be null.
     * @return Input stream for bitmap or null if no picture could be loaded.
     * @throws IOException If the image could not be read.
     */
    public static InputStream loadRotatedImage (Context context, Uri path, ScaleMode scaleMode) throws IOException, NullPointerException {
        // Checked before the content resolver is touched, so a null mode fails here.
        if (scaleMode == null) {
            throw new NullPointerException("Scale mode can not be null.");
        }

        final ContentResolver resolver = context.getContentResolver();

        return read(resolver, path, scaleMode);

    }
	
	@SuppressWarnings("resource")
	private static InputStream read(ContentResolver resolver, Uri path, ScaleMode scaleMode) throws IOException {

        InputStream inputStream = null;

        // Relative or opaque URIs return null rather than throwing.
        if (path == null || path.isRelative() || path.isOpaque()) {
            // wrong uri
            return null;
        } else if (HttpUtils.isHttpScheme(path.getScheme())) {
            // download image from a http url.
            inputStream = HttpUtils.download(path.toString());
        } else {
            // 通过 _data 列获取图片的实际路径，获取不到时直接读取内容流
            String streamAddress = getStreamUri(resolver, path);

            Log.v(MediaUtils.class.getSimpleName(), MessageFormat.format("Stream Url from pisaca is {0}.", streamAddress));

            // Without a path the content is decoded and re-encoded at JPEG quality 100, with no
            // rotation and no scaling.
            if (streamAddress == null) {
                // pisaca 的图片处理不支持转换，直接把bitmap输出。
                InputStream local = getStreamFromContentResolver(resolver, path);
                if (local != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(local);
                    IOUtils.closeQuietly(local);
                    inputStream = bitmap == null ? null : convertBitmapToInputStream(bitmap, Bitmap.CompressFormat.JPEG, 1);
                }
            } else {
                // A plain path like /sdcard/a.jpg has no scheme, so it goes to the local file
                // branch.
                Uri uri = Uri.parse(streamAddress);
                if (HttpUtils.isHttpScheme(uri.getScheme())) {
                    inputStream = HttpUtils.download(uri.toString());
                } else {

                    Bitmap sampleImage = loadRotatedImage(new File(uri.toString()), scaleMode);

                    inputStream = sampleImage == null ? null : convertBitmapToInputStream(sampleImage, Bitmap.CompressFormat.JPEG, 1);
                }

            }
        }
        return inputStream;
    }
	
	/**
     * Convert a {@link Bitmap} to a compressed {@link InputStream}.
     *
     * @param bitmap    BitMap
     * @param format    Compression format.
     * @param quality   Quality of the compressed image, between 0 and 1. 0 meaning
     *                  compress for small size, 1 meaning compress for maximum quality.
     *                  Some formats, like PNG which is lossless, will ignore the quality setting
     * @return  An InputStream copy of the bitmap.
     * @see     Bitmap#compress(android.graphics.Bitmap.CompressFormat, int, java.io.OutputStream)
     */
    public static InputStream convertBitmapToInputStream(Bitmap bitmap,
                                                         Bitmap.CompressFormat format,
                                                         float quality) {
        // The quality maps linearly onto the 0..100 compress scale, e.g. 0.5 becomes 50. Values
        // outside 0..1 are rejected.
        if (quality < 0 ||
                quality > 1) {
            throw new IllegalArgumentException("The scale should be a float number between 0 and 1");
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(format, (int) (100 * quality), os);
        // The whole compressed image is held in memory, and toByteArray makes one more copy.
        return new BufferedInputStream(new ByteArrayInputStream(os.toByteArray()));
    }
	
	public static Bitmap loadRotatedImage(File source, ScaleMode scaleMode) throws IOException {
		
			
		// The orientation is read from the file's EXIF header before the bitmap is decoded.
		float degrees = getImageRotatedDegrees(source);
		
		Bitmap inputBitmap = loadImage(source, scaleMode);
		Bitmap outputBitmap = inputBitmap;
		
		// do nothing if no need to rotate, or if the file did not decode
		if (	inputBitmap != null && Math.abs(degrees - 0) >= 0.001
			) {	
			
			// rotate bitmap
			Matrix matrix = new Matrix(); 
			matrix.setRotate(degrees);
	
			outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, false);
			// The source is recycled only after the rotated copy exists. With no rotation the
			// decoded bitmap itself is returned.
			inputBitmap.recycle();
		}
			
		return outputBitmap;
	}
	
	/**
	 * Returns null if either argument is null or the file cannot be decoded.
	 */
	public static Bitmap loadImage(File source, ScaleMode scaleMode) {
		Bitmap ret = null;
		
		if (source != null && scaleMode != null) {
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = calculateInSampleSize(source, scaleMode);
			// -1 comes only from a null mode, which the check above already excludes.
			Assert.assertTrue(opts.inSampleSize != -1);

			ret = BitmapFactory.decodeFile(source.getAbsolutePath(), opts);
		}
		
		return ret;
	}
	
	/**
     * @param file      File from which to load the bitmap.
     * @param scaleMode Scale mode.
     * @return Sample Size.
     */
    private static int calculateInSampleSize (File file, ScaleMode scaleMode) {
        return calculateInSampleSize(getImageOptions(file), scaleMode);
    }

	/**
     * @param options   Options for bitmap loading.
     * @param scaleMode Scale mode to load.
     * @return Sample Size.
     */
    private static int calculateInSampleSize (BitmapFactory.Options options, ScaleMode scaleMode) {
        // the sample size must be a power of 2, and proportional to
        // the scaling factor of the original image
        if (scaleMode == null) {
            return -1;
        }

        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        // Example: 3000x2000 with LARGE gives 1500x1000 (size 2), then 750x500 (size 4). Division
        // rounds down. An unreadable file reports -1 sizes, so the size stays 1.
        while (height > scaleMode.getMaxHeight() || width > scaleMode.getMaxWidth()) {
            height /= 2;
            width /= 2;
            inSampleSize *= 2;
         }

        return inSampleSize;
    }

    /**
     * Decodes only the header. The result carries outWidth and outHeight, and no pixels are
     * loaded.
     */
    public static BitmapFactory.Options getImageOptions(File file){

	    BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

        return opts;
    }

    private static String getStreamUri(ContentResolver resolver, Uri path){
        String streamUri = null;
        String [] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor c =  resolver.query(path,
                filePathColumn, null, null, null);
        // No provider for the URI, such as a file URI, gives null.
        if (c == null) {
            return null;
        }
        // Only the first row's _data value is used. A provider without that column, or without
        // a row, gives null.
        int pathIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (pathIndex != -1 && c.moveToFirst()) {
            streamUri = c.getString(pathIndex);
        }
        c.close();
        return streamUri;
    }

    private static InputStream getStreamFromContentResolver(ContentResolver resolver, Uri path) throws FileNotFoundException {
	    String [] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME};
	    Cursor c =  resolver.query(path, filePathColumn, null, null, null);
        // No provider for the URI, such as a file URI: its stream is opened directly.
        if (c == null) {
            return resolver.openInputStream(path);
        }
        c.moveToFirst();
        // The lookup only checks that the provider knows DISPLAY_NAME. The content itself is then
        // opened from the URI.
        int attribute = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        c.close();
        return (attribute == -1 ? null : resolver.openInputStream(path));
    }

	private static float getImageRotatedDegrees(File source) throws IOException {
		float retDegrees = 0;

        ExifInterface exif = new ExifInterface(source.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
        	    ExifInterface.ORIENTATION_NORMAL);
        // A missing tag defaults to normal. Any other value, such as a flip, leaves 0.
        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            retDegrees = 0.0F;
            break;

        case ExifInterface.ORIENTATION_ROTATE_90:
            retDegrees = 90.0F;
            break;

        case ExifInterface.ORIENTATION_ROTATE_180:
            retDegrees = 180.0F;
            break;

        case ExifInterface.ORIENTATION_ROTATE_270:
            retDegrees = 270.0F;
            break;
        }
 
		return retDegrees;
	}

}
