/*
 * Titanium view proxy that creates a CarmaWebView for scripts and forwards URL additions and
 * removals to that view's web client.
 */
package ma.car.ti.module.webview.android;

import android.app.Activity;

import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule=AndroidWebviewModule.class)
public class CarmaWebViewProxy extends TiViewProxy {

    @Override
    public TiUIView createView(Activity activity) {
        return new CarmaWebView(this);
    }

    /**
     * getOrCreateView builds the view on first use, so scripts may call these methods before it is
     * shown; the cast holds because createView only returns CarmaWebView.
     */
    @Kroll.method
    public void addShouldOverrideUrls(String url) {
        ((CarmaWebView) getOrCreateView()).getCarmaWebViewClient().addShouldOverrideUrls(url);
    }

    @Kroll.method
    public void removeShouldOverrideUrls(String url) {
        ((CarmaWebView) getOrCreateView()).getCarmaWebViewClient().removeShouldOverrideUrls(url);
    }
}
