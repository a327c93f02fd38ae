// Stand-in for the Titanium SDK's script binding of a web view; the page's JavaScript engine is the
// renderer's, so an expression is handed to the WebView and no value comes back here.
package ti.modules.titanium.ui.widget.webview;

import android.webkit.WebView;

public class TiWebViewBinding {
	private WebView webView;

	public TiWebViewBinding(WebView webView) {
		this.webView = webView;
	}

	public String getJSValue(String expression) {
		if (webView != null) {
			webView.evaluateJavascript(expression, null);
		}
		// Titanium's binding waits for the page and returns the expression's result as a string.
		return null;
	}

	public void destroy() {
		webView = null;
	}
}
