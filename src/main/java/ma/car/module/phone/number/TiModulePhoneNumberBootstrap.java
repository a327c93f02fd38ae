/*
 * Titanium's external-module entry point for the phone-number module; bootstrap simply forwards to
 * a natively implemented method.
 */
package ma.car.module.phone.number;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModulePhoneNumberBootstrap implements KrollExternalModule
{
    public void bootstrap()
    {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
