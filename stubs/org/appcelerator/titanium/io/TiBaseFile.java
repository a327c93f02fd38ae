// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.io;

import java.io.File;

/**
 * A file the scripts can reach.
 */
public class TiBaseFile {
	private final File file;

	public TiBaseFile(File file) {
		this.file = file;
	}

	public File getNativeFile() {
		return file;
	}
}
