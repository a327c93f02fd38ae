// Stand-in for the Titanium SDK (the host program): only what this project uses.
package ti.modules.titanium.ui.widget.webview;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Titanium's web view client: the script binding and the basic authentication of a page.
 */
public class TiWebViewClient extends WebViewClient {
	private final TiWebViewBinding binding;
	private String username, password;

	/**
	 * Ignores tiWebView, so no load or error events fire; Titanium's client fires them through the
	 * view's proxy.
	 */
	public TiWebViewClient(TiUIWebView tiWebView, WebView webView) {
		binding = new TiWebViewBinding(webView);
	}

	public TiWebViewBinding getBinding() {
		return binding;
	}

	public void setBasicAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		if (username != null) {
			handler.proceed(username, password);
		} else {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
}
