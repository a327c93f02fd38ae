/*
 * Meets Kroll's external-module hook by handing bootstrap straight to a native method.
 */
package ma.car.ti.module.android.utils;

import org.appcelerator.kroll.KrollExternalModule;

public class CarmaAndroidUtilsBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
