/*
 * Meets Kroll's external-module hook by handing bootstrap over to a native method.
 */
package ma.car.ti.module.location;

import org.appcelerator.kroll.KrollExternalModule;

public class CarmaLocationUtilsBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
