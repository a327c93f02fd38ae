/*
 * Robolectric tests drive CarmaNativeShareModule through a live CarmaActivity. Each test builds an
 * options map the way a script caller would, then calls share and takes the intent the activity
 * started for result from its shadow. It then feeds a result code back with receiveResult.
 * Outcomes are read from the calls lists of the success, error and callback objects placed in the
 * options, keyed by the module's KEY_ constants. ShareProxy (which builds the send intent) and
 * ShareResultHandler are also called directly to check intent extras and the error path.
 */
package ma.car.ti.module.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private CarmaActivity activity;
    /**
     * These go into the options so the module can report back; setUp makes new ones before every
     * test, so the calls counts asserted below start at zero.
     */
    private Host.Fn success, error, callback;
    /**
     * Raw map in the shape a caller passes; tests change it freely because setUp rebuilds it
     * before each test.
     */
    private HashMap options;

    @Before
    public void setUp() {
        // Creates, starts and resumes CarmaActivity, the activity whose shadow the helper below
        // reads launches from.
        activity = Robolectric.setupActivity(CarmaActivity.class);
        success = new Host.Fn();
        error = new Host.Fn();
        callback = new Host.Fn();
        options = new HashMap();
        options.put("mime", "text/plain");
        options.put("text", "Join my ride");
        options.put("html", "<b>Join</b>");
        options.put("subject", "Ride");
        // Given as Object[] while sendIntentExtras expects a String[] EXTRA_EMAIL, so the proxy is
        // expected to convert the array.
        options.put("to", new Object[] { "a@mail.example" });
        options.put("titleOnChooser", "Share with");
        options.put("success", success);
        options.put("error", error);
        options.put("callback", callback);
    }

    /**
     * Uses a new module for every share and returns the launch it caused, or null when nothing was
     * started.
     */
    private ShadowActivity.IntentForResult share() {
        new CarmaNativeShareModule().share(options);
        // getNextStartedActivityForResult removes the entry it returns, so repeated calls in one
        // test yield successive launches rather than the first one again.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks only the most recent entry in fn.calls; earlier entries are read by index in the
     * tests themselves.
     */
    private static void assertMessage(Host.Fn fn, String state, int code) {
        assertEquals(state, fn.calls.get(fn.calls.size() - 1).get(CarmaNativeShareModule.KEY_STATE));
        // The int code is boxed to Integer for assertEquals(Object, Object), so the stored value
        // must be an Integer; a Long 200 would fail.
        assertEquals(code, fn.calls.get(fn.calls.size() - 1).get(CarmaNativeShareModule.KEY_CODE));
    }

    @Test
    public void shareLaunchesSendAndReportsSuccess() {
        ShadowActivity.IntentForResult launched = share();
        assertEquals(CarmaNativeShareModule.REQUEST_CODE, launched.requestCode);
        assertEquals(Intent.ACTION_SEND, launched.intent.getAction());
        assertEquals("Join my ride", launched.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The shadow hands this result to the activity's onActivityResult under the request code
        // it was launched with, which is how the module's handler sees RESULT_OK.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null);
        assertMessage(success, CarmaNativeShareModule.STATE_SUCCESS, 200);
        assertMessage(callback, CarmaNativeShareModule.STATE_SUCCESS, 200);
        assertTrue(error.calls.isEmpty());
        // A separate module instance, so this checks that createShare takes the subject straight
        // from the options without going through share.
        assertEquals("Ride", new CarmaNativeShareModule().createShare(options).getSubject());
    }

    @Test
    public void sendIntentExtras() {
        Intent intent = new ShareProxy(options).toSendIntent();
        // With no "stream" option there is no EXTRA_STREAM.
        assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("<b>Join</b>", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertArrayEquals(new String[] { "a@mail.example" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // No "cc" key is in the options, so no EXTRA_CC array is expected.
        assertNull(intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Share with", intent.getStringExtra(Intent.EXTRA_TITLE));
        // The read-URI grant flag is expected even when no stream is attached.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is a string in the options and is expected back as a parsed Uri; removing
        // titleOnChooser is expected to drop EXTRA_TITLE.
        options.put("stream", "content://photos/1");
        options.remove("titleOnChooser");
        intent = new ShareProxy(options).toSendIntent();
        assertEquals(Uri.parse("content://photos/1"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(intent.hasExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void chooserOnlyWhenSeveralAppsAnswer() {
        // The send intent is built once only to register the resolvers below against it.
        Intent send = new ShareProxy(options).toSendIntent();
        for (String name : new String[] { "mail", "chat" }) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "app." + name;
            info.activityInfo.name = "app." + name + ".Send";
            // Resolvers pile up in the package manager across iterations: after "mail" one app
            // answers, after "chat" two do.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
            Intent launched = share().intent;
            // Trace: first pass, one app, so ACTION_SEND is launched directly; second pass, two
            // apps, so ACTION_CHOOSER wraps it.
            assertEquals(name.equals("chat") ? Intent.ACTION_CHOOSER : Intent.ACTION_SEND, launched.getAction());
        }
    }

    @Test
    public void resultAndErrorCodes() {
        // RESULT_CANCELED (0) is expected to map to code 601 on both error and callback.
        shadowOf(activity).receiveResult(share().intent, Activity.RESULT_CANCELED, null);
        assertMessage(error, CarmaNativeShareModule.STATE_ERROR, 601);
        assertMessage(callback, CarmaNativeShareModule.STATE_ERROR, 601);
        // RESULT_FIRST_USER (1) is expected to map to 701.
        shadowOf(activity).receiveResult(share().intent, Activity.RESULT_FIRST_USER, null);
        assertMessage(error, CarmaNativeShareModule.STATE_ERROR, 701);

        // From here, starting an activity that nothing resolves throws ActivityNotFoundException;
        // share is expected to report that as 404.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share();
        assertMessage(error, CarmaNativeShareModule.STATE_ERROR, 404);
        // Index 2 is the third error, the 404, which must carry a message.
        assertTrue(error.calls.get(2).get(CarmaNativeShareModule.KEY_MESSAGE) != null);
        // Calls the handler directly to check that an exception's message is passed through with
        // code 701.
        new ShareResultHandler(new ShareProxy(options)).onError(activity, 1, new IllegalStateException("busy"));
        assertMessage(error, CarmaNativeShareModule.STATE_ERROR, 701);
        assertEquals("busy", error.calls.get(3).get(CarmaNativeShareModule.KEY_MESSAGE));
        // Four calls: 601, 701, 404 and the direct 701; no success was ever reported.
        assertEquals(4, callback.calls.size());
        assertTrue(success.calls.isEmpty());
    }
}
