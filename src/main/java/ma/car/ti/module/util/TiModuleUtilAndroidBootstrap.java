package ma.car.ti.module.util;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Bootstrap for the util module. The initialization itself lives entirely in the native method,
 * which runs before any module method.
 */
public class TiModuleUtilAndroidBootstrap implements KrollExternalModule
{

    /**
     * a {@link org.appcelerator.kroll.KrollModule} may optionally implement the {@link KrollExternalModule} interface to indicate
     * that it requires a native bootstrap via JNI to perform some initialization
     * immediately once the module class is created and prior to calling any
     * module methods.
     */
    public void bootstrap()
    {
       nativeBootstrap();
    }

    /**
     * This native method is called once when the module is first created.
     */
    private native void nativeBootstrap();
}
