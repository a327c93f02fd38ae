/*
 * Titanium external-module entry point that holds no state; its single bootstrap call is handed
 * straight to a native method.
 */
package com.activate.gcm;

import org.appcelerator.kroll.KrollExternalModule;

public class GcmBootstrap implements KrollExternalModule
{
    public void bootstrap()
    {
        // Entry point Titanium calls; it only delegates to the native method below.
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
