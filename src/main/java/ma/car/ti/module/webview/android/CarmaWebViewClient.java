/*
 * Web view client that fires Titanium proxy events as pages load and blocks navigation to URLs
 * matching registered patterns. onPageStarted fires carma:beforeload. shouldOverrideUrlLoading
 * checks the pattern set, and on a match it fires beforeload and returns true so the WebView does
 * not load the URL. onPageFinished fires carma:webview.load only when the fragment-free URL
 * differs from the last one. Patterns can be added and removed at any time and are read on every
 * navigation.
 */
package ma.car.ti.module.webview.android;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.appcelerator.kroll.KrollDict;

import ti.modules.titanium.ui.widget.webview.TiUIWebView;
import ti.modules.titanium.ui.widget.webview.TiWebViewClient;

public class CarmaWebViewClient extends TiWebViewClient {

    private static final String TAG = CarmaWebViewClient.class.getName();
    /**
     * Fragment-stripped URL of the last page that fired carma:webview.load, empty until the first
     * finish.
     */
    private String currentURL = "";
    private TiUIWebView tiWebView;
    /**
     * Patterns matched as case-insensitive substrings; adding a pattern twice keeps one entry, and
     * one remove drops it.
     */
    private Set<String> shouldOverrideUrls = new HashSet<String>();

    public CarmaWebViewClient(TiUIWebView tiWebView, WebView webView) {
        super(tiWebView, webView);
        this.tiWebView = tiWebView;
    }

    public void addShouldOverrideUrls(String url) {
        Log.d(TAG, "adding: " + url);
        shouldOverrideUrls.add(url);
    }

    public void removeShouldOverrideUrls(String url) {
        Log.d(TAG, "removing: " + url);
        shouldOverrideUrls.remove(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted: " + url);
        tiWebView.getProxy().fireEvent("carma:beforeload", createKrollDict(url));
        // Below Honeycomb a matching URL is also stopped here, and the call fires beforeload for
        // it as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && shouldOverrideUrlLoading(view, url)) {
            Log.d(TAG, "stop loading: " + url);
            view.stopLoading();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + url);
        boolean ignore = false;
        if (ignoreWebsite(url)) {
            Log.d(TAG, "ignoring the URL: " + url);
            tiWebView.getProxy().fireEvent("beforeload", createKrollDict(url));
            ignore = true;
        } else {
            // Unmatched URLs fall back to Titanium's own decision.
            ignore = super.shouldOverrideUrlLoading(view, url);
        }
        return ignore;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished: " + url);
        // fire the load event only when the URL without its fragment changes
        String noHashURL = url.substring(0,url.indexOf("#") == -1 ? url.length() : url.indexOf("#"));
        // After page#a fires, page#b strips to the same page and fires nothing, while other.html
        // fires.
        if ( currentURL.isEmpty() || !currentURL.equals(noHashURL) ) {
            Log.d(TAG, "carma:load event: " + url);
            currentURL = noHashURL;
            tiWebView.getProxy().fireEvent("carma:webview.load", createKrollDict(url));
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.d(TAG, "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    // case-insensitive substring match against the registered patterns
    private boolean ignoreWebsite(String url) {
        boolean result = false;
        for (String shouldOverrideUrl : shouldOverrideUrls) {
            if (url.toLowerCase().contains(shouldOverrideUrl.toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Every event payload carries only the url key.
     */
    private KrollDict createKrollDict(String url) {
        KrollDict data = new KrollDict();
        data.put("url", url);
        return data;
    }
}
