// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

/**
 * A module whose bootstrap the JavaScript engine calls once it is loaded.
 */
public interface KrollExternalModule {
	void bootstrap();
}
