// Stand-in for the third-party Titanium module ti.compression: its bootstrap, which the JavaScript engine calls.
package ti.compression;

import org.appcelerator.kroll.KrollExternalModule;

public class CompressionBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
