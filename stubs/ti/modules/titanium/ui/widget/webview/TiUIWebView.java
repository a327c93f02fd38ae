// Stand-in for the Titanium SDK (the host program): only what this project uses.
package ti.modules.titanium.ui.widget.webview;

import android.webkit.WebView;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Titanium's web view: an android.webkit.WebView with a TiWebViewClient.
 */
public class TiUIWebView extends TiUIView {
	private final TiWebViewClient client;

	/**
	 * Has no processProperties override, so url and html are ignored; Titanium's web view loads
	 * them.
	 */
	public TiUIWebView(TiViewProxy proxy) {
		super(proxy);
		WebView webView = new WebView(proxy.getActivity());
		client = new TiWebViewClient(this, webView);
		webView.setWebViewClient(client);
		setNativeView(webView);
	}

	public WebView getWebView() {
		return (WebView) getNativeView();
	}

	public String getJSValue(String expression) {
		return client.getBinding().getJSValue(expression);
	}

	public void setBasicAuthentication(String username, String password) {
		client.setBasicAuthentication(username, password);
	}

	public void destroyWebViewBinding() {
		client.getBinding().destroy();
	}
}
