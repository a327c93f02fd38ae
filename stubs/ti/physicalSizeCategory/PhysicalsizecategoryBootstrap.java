// Stand-in for the third-party Titanium module ti.physicalSizeCategory: its bootstrap, which the JavaScript engine calls.
package ti.physicalSizeCategory;

import org.appcelerator.kroll.KrollExternalModule;

public class PhysicalsizecategoryBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
