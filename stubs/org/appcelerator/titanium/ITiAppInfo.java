// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

/**
 * App metadata the application hands to the runtime.
 */
public interface ITiAppInfo {
	String getDeployType();

	String getId();

	String getName();

	String getVersion();

	String getPublisher();

	String getUrl();

	String getCopyright();

	String getDescription();

	String getIcon();

	boolean isAnalyticsEnabled();

	String getGUID();

	boolean isFullscreen();

	String getBuildType();
}
