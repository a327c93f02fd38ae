/*
 * Module bootstrap hook for sharing, with its setup handed straight to a native method.
 */
package ma.car.ti.module.share;

import org.appcelerator.kroll.KrollExternalModule;

public class CarmaNativeShareBootstrap implements KrollExternalModule
{
    public void bootstrap ()
    {
        nativeBootstrap();
    }

    private native void nativeBootstrap ();
}
