/*
 * Titanium's external-module entry point for the animations module; bootstrap simply forwards to a
 * natively implemented method.
 */
package ma.car.nativecode;

import org.appcelerator.kroll.KrollExternalModule;

public class CarmaAnimationsBootstrap implements KrollExternalModule
{
    public void bootstrap()
    {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
