/*
 * Titanium web view widget that installs its own CarmaWebViewClient on the underlying WebView at
 * construction. It then routes JS evaluation, basic-auth credentials and binding teardown through
 * that client.
 */
package ma.car.ti.module.webview.android;

import android.webkit.WebView;

import org.appcelerator.titanium.proxy.TiViewProxy;

import ti.modules.titanium.ui.widget.webview.TiUIWebView;

public class CarmaWebView extends TiUIWebView {

    private CarmaWebViewClient client;

    public CarmaWebView(TiViewProxy tiViewProxy) {
        super(tiViewProxy);
        WebView webview = getWebView();
        client = new CarmaWebViewClient(this, webview);
        // Replacing the client means page-load callbacks, URL blocking and the carma events all
        // come from CarmaWebViewClient.
        webview.setWebViewClient(client);
    }

    public CarmaWebViewClient getCarmaWebViewClient() {
        return client;
    }

    @Override
    public String getJSValue(String expression) {
        return client.getBinding().getJSValue(expression);
    }

    @Override
    public void setBasicAuthentication(String username, String password) {
        client.setBasicAuthentication(username, password);
    }

    @Override
    public void destroyWebViewBinding() {
        client.getBinding().destroy();
    }

}
