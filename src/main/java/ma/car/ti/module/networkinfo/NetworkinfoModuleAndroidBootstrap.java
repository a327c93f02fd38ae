/*
 * Module bootstrap hook that hands its setup straight to a native method.
 */
package ma.car.ti.module.networkinfo;

import org.appcelerator.kroll.KrollExternalModule;

public class NetworkinfoModuleAndroidBootstrap implements KrollExternalModule 
{
	public void bootstrap()
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
