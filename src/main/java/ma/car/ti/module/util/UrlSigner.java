package ma.car.ti.module.util;

import android.util.Base64;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.appcelerator.kroll.common.Log;

public class UrlSigner {
    private static final String KEY_SPEC = "HmacSHA1";
    private static String cryptoKey = "YOUR_SIGNING_KEY";
    private static final String SIGNATURE_PARAM = "&signature=%1$s";

    private static byte[] key;

    static {
        // the key is stored in URL-safe base64
        cryptoKey = cryptoKey.replace('-', '+');
        // Converts URL-safe base64 back to the standard alphabet so that Base64.DEFAULT can decode
        // it.
        cryptoKey = cryptoKey.replace('_', '/');
        try {
            key = Base64.decode(cryptoKey, Base64.DEFAULT);
        } catch (Exception e) {
            // If decoding fails, key stays null, SecretKeySpec then throws on every signing, and
            // signRequest returns null.
            Log.e(UrlSigner.class.getName(), "failed to base64 decode key", e);
        }
    }

    /**
     * Only scheme, host, path and query carry over into the result. Port, user info and fragment
     * are dropped.
     */
    public static String signRequest(String signUrl) {
        String url = null;
        try {
            URL input = new URL(signUrl);
            String resource = signing(input.getPath(), input.getQuery());
            StringBuilder signedUrl = new StringBuilder();
            signedUrl.append(input.getProtocol()).append("://");
            signedUrl.append(input.getHost());
            signedUrl.append(resource);
            url = signedUrl.toString();
        } catch (Exception e) {
        }
        // Null whenever parsing or signing throws.
        return url;
    }

    private static String signing(String path, String query) throws NoSuchAlgorithmException, InvalidKeyException {
        StringBuilder input = new StringBuilder();
        // The MAC covers only path and query, never scheme or host. No query signs "path?".
        input.append(path).append('?').append(query == null ? "" : query);
        SecretKeySpec sha1Key = new SecretKeySpec(key, KEY_SPEC);
        Mac mac = Mac.getInstance(KEY_SPEC);
        mac.init(sha1Key);
        byte[] sigBytes = mac.doFinal(input.toString().getBytes());
        String signature = Base64.encodeToString(sigBytes, Base64.NO_WRAP);
        // HMAC-SHA1 gives 20 bytes, which is 28 base64 characters with one '=' pad and no line
        // break. They are made URL-safe to match the key's encoding.
        signature = signature.replace('+', '-').replace('/', '_');
        // Joined with '&', so the signature extends the existing query, e.g. /p?a=1&signature=....
        input.append(String.format(SIGNATURE_PARAM, signature));
        return input.toString();
    }


}
