/*
 * bootstrap hands module startup to the native method nativeBootstrap, which throws
 * UnsatisfiedLinkError if no loaded native library provides it.
 */
package ma.car.ti.module.media;

import org.appcelerator.kroll.KrollExternalModule;

public class CarmaMediaUtilsBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();

}
