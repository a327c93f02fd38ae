/*
 * Robolectric tests of several small modules. The modules read network info and the phone number
 * from the shadowed TelephonyManager and AccountManager, move the task to the back, sign URLs, set
 * Talvivel keys and metadata, and decode push payloads. Before each test a CarmaActivity is built
 * and resumed through an ActivityController, so one test can later walk it to destroyed. The
 * default Locale is captured when the test instance is made and restored after each test, because
 * one test changes it for the whole JVM.
 */
package ma.car.ti.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import com.talvivel.module.ComTalvivelModuleAndroidModule;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ma.car.module.gcm.utils.PushMessageDecodedUtils;
import ma.car.module.phone.number.TiModulePhoneNumberModule;
import ma.car.ti.module.android.utils.AndroidModule;
import ma.car.ti.module.networkinfo.NetworkinfoModuleAndroidModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SmallModulesTest {

    /**
     * The controller, not the activity, is kept so a test can drive later lifecycle steps.
     */
    private ActivityController<CarmaActivity> activity;
    private ShadowTelephonyManager telephony;
    /**
     * JUnit makes a new instance per test, so this holds the default before that test changes
     * anything.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CarmaActivity.class).setup();
        // Shadow of the application's telephony service; its setters change what the modules read.
        telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void networkCarrierAndImei() {
        telephony.setNetworkOperatorName("Maroc Telecom");
        telephony.setDeviceId("356938035643809");
        NetworkinfoModuleAndroidModule module = new NetworkinfoModuleAndroidModule();
        assertEquals("Maroc Telecom", module.getNetworkCarrier());
        assertEquals("356938035643809", module.getIMEI());
    }

    @Test
    public void phoneNumberFromTheLineThenWhatsAppElseEmpty() {
        TiModulePhoneNumberModule module = new TiModulePhoneNumberModule();
        telephony.setSimCountryIso("ma");
        telephony.setLine1Number("0612345678");
        // With SIM country "ma", "0612345678" is expected as the national number "612345678",
        // without the leading 0.
        assertEquals("612345678", module.findPhoneNumber());

        // An invalid line number falls back to the first WhatsApp account with a name.
        telephony.setLine1Number("12");
        // "12" is too short to be a valid number, and no accounts exist yet, so the result is the
        // empty string.
        assertEquals("", module.findPhoneNumber());
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // This account's type is not the one read, so the second account decides: "+212661234567"
        // is expected back as "661234567".
        shadowOf(accounts).addAccount(new Account("someone@mail.example", "com.google"));
        shadowOf(accounts).addAccount(new Account("+212661234567", "com.whatsapp"));
        assertEquals("661234567", module.findPhoneNumber());

        // Without a SIM country the locale's country reads the number.
        telephony.setSimCountryIso("");
        Locale.setDefault(Locale.FRANCE);
        telephony.setLine1Number("0612345678");
        // With the SIM country cleared, the same line number is expected to parse through the
        // French default locale to the same result.
        assertEquals("612345678", module.findPhoneNumber());
    }

    @Test
    public void moveTaskToBackNeedsAnActivity() {
        AndroidModule module = new AndroidModule();
        // True while an activity is alive, and the shadow records the move.
        assertTrue(module.moveTaskToBack(true));
        assertTrue(shadowOf(activity.get()).isTaskMovedToBack());
        // After the activity is destroyed the module is expected to find none and return false.
        activity.pause().stop().destroy();
        assertFalse(module.moveTaskToBack(true));
    }

    @Test
    public void urlSignerAppendsTheSignature() throws Exception {
        // The input has a port, a query and a fragment, to show which parts the signature and the
        // result keep.
        String signed = new TiModuleUtilAndroidModule().urlSigner("https://maps.example:8443/geo?ll=33.5,-7.6#top");

        // Recomputes the expected HMAC-SHA1 signature with the JDK, independently of UrlSigner.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(java.util.Base64.getDecoder().decode("YOUR/SIGNING/KEY"), "HmacSHA1"));
        // Only the path and query are signed; host, port and fragment are not part of the signed
        // text.
        byte[] expected = mac.doFinal("/geo?ll=33.5,-7.6".getBytes(StandardCharsets.UTF_8));
        // The port and the fragment are expected to be dropped, and the signature is appended as
        // URL-safe Base64 (using - and _ and keeping = padding).
        assertEquals("https://maps.example/geo?ll=33.5,-7.6&signature="
                + java.util.Base64.getUrlEncoder().encodeToString(expected), signed);
        // Without a query the signature covers the path and an empty query.
        expected = mac.doFinal("/geo?".getBytes(StandardCharsets.UTF_8));
        assertEquals("https://maps.example/geo?&signature=" + java.util.Base64.getUrlEncoder().encodeToString(expected),
                UrlSigner.signRequest("https://maps.example/geo"));
        // Input that does not parse as a URL gives null rather than an exception.
        assertNull(UrlSigner.signRequest("not a url"));
    }

    @Test
    public void talvivelKeysAndMetadata() {
        ComTalvivelModuleAndroidModule module = new ComTalvivelModuleAndroidModule();
        Host.Fn fn = new Host.Fn();
        // The call is expected to return a fixed confirmation and pass a map containing appKey to
        // the callback.
        assertEquals("Done setting Talvivel", module.setAppKey("app-key", "secret", fn));
        assertEquals("app-key", fn.calls.get(0).get("appKey"));
        assertTrue(module.getMetaData().contains("appKey=app-key"));
        assertEquals("hello world", module.example());
        assertEquals("hello world", module.getExampleProp());
    }

    private static String push(int value) {
        // Encodes the decimal text of the value, not its bytes: 0x300 becomes "768" before Base64.
        // NO_WRAP keeps a trailing newline out of the payload.
        return Base64.encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void pushMessageFlagsAndType() {
        assertEquals(PushMessageDecodedUtils.UPDATE_TRIP_STATUS_BAR, PushMessageDecodedUtils.decodedPushType(push(0x300)));
        assertEquals(PushMessageDecodedUtils.TRIGGER_FEATURE_FLAG, PushMessageDecodedUtils.decodedPushType(push(0x800000)));
        // A value that maps to no known type gives null.
        assertNull(PushMessageDecodedUtils.decodedPushType(push(0x7f)));
        assertNull(PushMessageDecodedUtils.decodedPushType(null));
        assertEquals(5, PushMessageDecodedUtils.decodedMessageType(push(0x105)));
        // For null input the message type is -1, while the push type above is null.
        assertEquals(-1, PushMessageDecodedUtils.decodedMessageType(null));
        assertEquals(0x1000, PushMessageDecodedUtils.decodedInt(push(0x1000)));
    }
}
