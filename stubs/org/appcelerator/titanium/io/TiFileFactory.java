// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.io;

import java.io.File;

public class TiFileFactory {
	public static TiBaseFile createTitaniumFile(String path, boolean stream) {
		return new TiBaseFile(new File(path));
	}
}
