// Stand-in for the third-party Titanium module net.iamyellow.tiws: its bootstrap, which the JavaScript engine calls.
package net.iamyellow.tiws;

import org.appcelerator.kroll.KrollExternalModule;

public class TiwsBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
