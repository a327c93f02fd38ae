// Stand-in for the third-party Titanium module com.ti.facebook: its bootstrap, which the JavaScript engine calls.
package com.ti.facebook;

import org.appcelerator.kroll.KrollExternalModule;

public class TiFacebookBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
