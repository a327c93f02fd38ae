/*
 * Titanium module for the slide animation view. Besides logging at app creation, it offers
 * createSlideView, which builds a SlideViewProxy and its SlideAnimationView.
 */
package ma.car.ti.animation;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class CarmaAnimationsModule extends KrollModule {

    private static final String TAG = "CarmaAnimationsModule";


    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
    }



    public SlideAnimationView createSlideView(KrollDict options){
        // The view is built around the new proxy before the options are applied, and the view
        // itself, not the proxy, is returned.
        SlideViewProxy slideViewProxy = new SlideViewProxy();
        SlideAnimationView slideAnimationView = new SlideAnimationView(slideViewProxy);
        slideViewProxy.handleCreationDict(options);
        return slideAnimationView;
    }


}
