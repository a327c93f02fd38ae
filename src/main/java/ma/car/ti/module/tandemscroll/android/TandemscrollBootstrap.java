/*
 * Implements the Kroll external-module bootstrap by delegating straight to a native method reached
 * through JNI.
 */
package ma.car.ti.module.tandemscroll.android;

import org.appcelerator.kroll.KrollExternalModule;

public class TandemscrollBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
