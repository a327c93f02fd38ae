// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

/**
 * The script-side object of a proxy; functions are called with it as their receiver.
 */
public class KrollObject {
}
