// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

/**
 * The app's compiled stylesheet; the scripts' styles live in the host.
 */
public class TiStylesheet {
}
