/*
 * Decodes push-message payloads that carry an integer written as Base64-encoded UTF-8 decimal
 * text. decodedInt turns a payload into that integer, and the other two methods read the integer
 * as a bit set. decodedPushType maps flag bits to one of two type strings, while
 * decodedMessageType keeps only the low seven bits. All methods are static and share no state.
 */
package ma.car.module.gcm.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class PushMessageDecodedUtils {
    /**
     * Flag bits start at 0x100 and each constant is the next power of two, so none of them
     * overlaps the low-bit mask MESAGE_FILTER.
     */
    public static final int FLAG_UPDATE_TRIP_STATUS =    0X100;
    public static final int FLAG_FEATURE_NINTH =         0x200;
    public static final int FLAG_FEATURE_TENTH =         0x400;
    public static final int FLAG_FEATURE_ELEVENTH =      0x800;
    public static final int FLAG_FEATURE_THWLFTH =       0x1000;
    public static final int FLAG_FEATURE_THIRTEENTH =    0x2000;
    public static final int FLAG_FEATURE_FOURTEENTH =    0x4000;
    public static final int FLAG_FEATURE_FIFTEENTH =     0x8000;
    public static final int FLAG_FEATURE_SIXTEENTH =     0x10000;
    public static final int FLAG_FEATURE_SEVENTEENTH =   0x20000;
    public static final int FLAG_FEATURE_EIGHTEENTH =    0x40000;
    public static final int FLAG_FEATURE_NINETEENTH =    0x80000;
    public static final int FLAG_FEATURE_TWENTIETH =     0X100000;
    public static final int FLAG_FEATURE_TWENTY_FIRST =  0X200000;
    public static final int FLAG_FEATURE_TWENTY_SEC =    0X400000;
    public static final int FLAG_FEATURE_TWENTY_THIRD =  0X800000;



    /**
     * Keeps bits 0 to 6; for example, an integer of 300 (0x12C) masks to 44 (0x2C).
     */
    public static final int MESAGE_FILTER                   = 0x7f;


    public static final String TRIGGER_FEATURE_FLAG         = "trigger_feature_flag";
    public static final String UPDATE_TRIP_STATUS_BAR       = "update_trip_status_bar";


    public static String decodedPushType(String data) {
        if(data == null) return null;
        String type = null;
        int decoded = decodedInt(data);

        // The trip-status bit takes precedence, so any feature bits set alongside it are ignored.
        // Example: 300 is 0x12C, which has bit 0x100 set, so the type is UPDATE_TRIP_STATUS_BAR.
        if ((decoded & FLAG_UPDATE_TRIP_STATUS) == FLAG_UPDATE_TRIP_STATUS) {
            type = UPDATE_TRIP_STATUS_BAR;

        }else if((decoded & FLAG_FEATURE_NINTH) == FLAG_FEATURE_NINTH
              || (decoded & FLAG_FEATURE_TENTH) == FLAG_FEATURE_TENTH
              || (decoded & FLAG_FEATURE_ELEVENTH) == FLAG_FEATURE_ELEVENTH
              || (decoded & FLAG_FEATURE_THWLFTH) == FLAG_FEATURE_THWLFTH
              || (decoded & FLAG_FEATURE_THIRTEENTH) == FLAG_FEATURE_THIRTEENTH
              || (decoded & FLAG_FEATURE_FOURTEENTH) == FLAG_FEATURE_FOURTEENTH
              || (decoded & FLAG_FEATURE_FIFTEENTH) == FLAG_FEATURE_FIFTEENTH
              || (decoded & FLAG_FEATURE_SIXTEENTH) == FLAG_FEATURE_SIXTEENTH
              || (decoded & FLAG_FEATURE_SEVENTEENTH) == FLAG_FEATURE_SEVENTEENTH
              || (decoded & FLAG_FEATURE_EIGHTEENTH) == FLAG_FEATURE_EIGHTEENTH
              || (decoded & FLAG_FEATURE_NINETEENTH) == FLAG_FEATURE_NINETEENTH
              || (decoded & FLAG_FEATURE_TWENTIETH) == FLAG_FEATURE_TWENTIETH
              || (decoded & FLAG_FEATURE_TWENTY_FIRST) == FLAG_FEATURE_TWENTY_FIRST
              || (decoded & FLAG_FEATURE_TWENTY_SEC) == FLAG_FEATURE_TWENTY_SEC
              || (decoded & FLAG_FEATURE_TWENTY_THIRD) == FLAG_FEATURE_TWENTY_THIRD
        ){
            // Reached when any bit from 0x200 through 0x800000 is set. Values whose set bits are
            // all below 0x100 or above 0x800000 leave the type null.
            type = TRIGGER_FEATURE_FLAG;
        }

        return type;
    }

    public static int decodedInt(String enValue){
        if(enValue == null) return -1;

        // Base64.decode throws IllegalArgumentException on malformed input, and parseInt below
        // throws NumberFormatException if the decoded text is not a plain decimal integer; neither
        // exception is caught here, so both reach the caller.
        byte[] data = Base64.decode(enValue, Base64.NO_WRAP);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
        return Integer.parseInt(text);
    }

    public static int decodedMessageType(String data) {
        if(data == null) return -1;

        int decodedValue = decodedInt(data);
        return decodedValue & MESAGE_FILTER;
    }
}
