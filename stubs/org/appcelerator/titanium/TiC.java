// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

public class TiC {
	public static final String PROPERTY_WIDTH = "width";
}
