/*
 * Robolectric tests of the web view module. The proxy creates a CarmaWebView whose WebView carries
 * a CarmaWebViewClient. The tests call that client's callbacks directly, as the browser engine
 * would. They then read what the proxy fired to the listeners registered under beforeload,
 * carma:beforeload and carma:webview.load.
 */
package ma.car.ti.module.webview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarmaWebViewTest {

    private CarmaWebViewProxy proxy;
    private CarmaWebView view;
    private WebView webView;
    private CarmaWebViewClient client;
    private final Host.Fn intercepted = new Host.Fn(), started = new Host.Fn(), loaded = new Host.Fn();

    @Before
    public void setUp() {
        Robolectric.setupActivity(CarmaActivity.class);
        proxy = new CarmaWebViewProxy();
        proxy.addEventListener("beforeload", intercepted);
        proxy.addEventListener("carma:beforeload", started);
        proxy.addEventListener("carma:webview.load", loaded);
        view = (CarmaWebView) proxy.getOrCreateView();
        webView = view.getWebView();
        client = view.getCarmaWebViewClient();
    }

    @Test
    public void registeredUrlsAreInterceptedAndPagesReported() {
        // The view's client must be the one installed on the WebView, or its callbacks would never
        // run.
        assertEquals(client, shadowOf(webView).getWebViewClient());
        proxy.addShouldOverrideUrls("carma://trip");
        // The WebView asks its client, as the engine would.
        assertTrue(client.shouldOverrideUrlLoading(webView, "CARMA://Trip/42"));
        // The event carries the URL exactly as passed, in its original case.
        assertEquals("CARMA://Trip/42", intercepted.calls.get(0).get("url"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/rides"));
        proxy.removeShouldOverrideUrls("carma://trip");
        // After removal the same URL loads normally, and no further beforeload event is fired.
        assertFalse(client.shouldOverrideUrlLoading(webView, "carma://trip/42"));
        assertEquals(1, intercepted.calls.size());

        client.onPageStarted(webView, "https://app.example/a", null);
        client.onPageFinished(webView, "https://app.example/a");
        client.onPageStarted(webView, "https://app.example/a#b", null);
        client.onPageFinished(webView, "https://app.example/a#b");
        assertEquals(2, started.calls.size());
        // "a#b" differs from "a" only by its fragment: each start fires an event, but only one
        // load event is expected for the two.
        assertEquals(1, loaded.calls.size());
        client.onPageFinished(webView, "https://app.example/c#d");
        // A different page fires a load event whose URL keeps its fragment.
        assertEquals("https://app.example/c#d", loaded.calls.get(1).get("url"));
    }

    @Test
    public void authenticationAndScriptValuesGoToTheClient() {
        view.setBasicAuthentication("driver", "secret");
        // An array lets the anonymous handler store values, since it can only capture effectively
        // final locals.
        final String[] given = new String[2];
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "app.example", "carma");
        assertEquals("driver", given[0]);
        assertEquals("secret", given[1]);

        view.getJSValue("document.title");
        // The script text is expected to reach evaluateJavascript unchanged.
        assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
