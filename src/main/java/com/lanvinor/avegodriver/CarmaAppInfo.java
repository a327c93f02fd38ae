/*
 * Reports fixed application metadata to the Titanium runtime. Every getter returns a constant, and
 * nothing is read from the application passed in at construction.
 */
package com.lanvinor.avegodriver;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class CarmaAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";
	
	/**
	 * The application argument is neither stored nor read, so every instance answers identically.
	 */
	public CarmaAppInfo(TiApplication app) {
	}

	@Override public String getDeployType() {
		return "production";
	}
	
	@Override public String getId() {
		return "com.lanvinor.avegodriver";
	}

	@Override public String getName() {
		return "Carma";
	}

	@Override public String getVersion() {
		return "6.5.4";
	}

	@Override public String getPublisher() {
		return "Carma";
	}

	@Override public String getUrl() {
		return "https://app.example/";
	}

	@Override public String getCopyright() {
		return "2014, 2015 by Carma Technology";
	}

	@Override public String getDescription() {
		return "The future of carpooling";
	}

	@Override public String getIcon() {
		return "appicon.png";
	}

	/**
	 * Analytics and fullscreen are both hard-wired off; changing either means editing these
	 * literals.
	 */
	@Override public boolean isAnalyticsEnabled() {
		return false;
	}
	
	@Override public String getGUID() {
		return "YOUR_APP_GUID";
	}
	
	@Override public boolean isFullscreen() {
		return false;
	}
	
	@Override public String getBuildType() {
		return "";
	}
}
