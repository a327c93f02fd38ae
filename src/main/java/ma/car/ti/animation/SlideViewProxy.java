/*
 * Titanium proxy for Ti.UI.SlideView; createView builds a new SlideAnimationView, which takes its
 * activity from this proxy rather than from the argument.
 */
package ma.car.ti.animation;

import android.app.Activity;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class SlideViewProxy extends TiViewProxy {

    @Override
    public String getApiName() {
        return "Ti.UI.SlideView";
    }

    @Override
    public TiUIView createView(Activity activity) {
        return new SlideAnimationView(this);
    }
}
