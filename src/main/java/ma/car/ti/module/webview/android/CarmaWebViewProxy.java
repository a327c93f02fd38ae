package ma.car.ti.module.webview.android;

import android.app.Activity;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class CarmaWebViewProxy extends TiViewProxy {

    @Override
    public TiUIView createView(Activity activity) {
        return new CarmaWebView(this);
    }

    public void addShouldOverrideUrls(String url) {
        ((CarmaWebView) getOrCreateView()).getCarmaWebViewClient().addShouldOverrideUrls(url);
    }

    public void removeShouldOverrideUrls(String url) {
        ((CarmaWebView) getOrCreateView()).getCarmaWebViewClient().removeShouldOverrideUrls(url);
    }
}
