// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.appcelerator.titanium.io.TiBaseFile;

/**
 * Binary data handed to scripts: an image, or a file's content.
 */
public class TiBlob {
	private final TiBaseFile file;
	private final Bitmap image;

	private TiBlob(TiBaseFile file, Bitmap image) {
		this.file = file;
		this.image = image;
	}

	public static TiBlob blobFromFile(TiBaseFile file) {
		return new TiBlob(file, null);
	}

	public static TiBlob blobFromImage(Bitmap image) {
		return new TiBlob(null, image);
	}

	public Bitmap getImage() {
		return image != null ? image : BitmapFactory.decodeFile(file.getNativeFile().getAbsolutePath());
	}
}
