/*
 * Finds the device owner's phone number for Titanium scripts. findPhoneNumber first asks the
 * telephony service for the line number. Only if that yields nothing valid does it fall back to
 * the name of a matching device account. Both sources go through getValidNationalNumber, which
 * parses the text with libphonenumber against a region taken from the SIM or the default locale
 * and keeps the number only if it is valid. The result is the national digits as a string, or an
 * empty string when neither source gives a valid number.
 */
package ma.car.module.phone.number;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TiModulePhoneNumberModule extends KrollModule{

	private static final String TAG = "TiModulePhoneNumberModule";


    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
    }



    public String findPhoneNumber(){
        String number = "";
        TiApplication application = TiApplication.getInstance();
        Context context = application.getApplicationContext();

        Log.v(TAG, "Looking for the phone number from android telephony service...");
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromSystem(context);
        if(null != phoneNumber ){
            // getNationalNumber is a long, so the returned text holds only the national digits,
            // with no country code or formatting.
            number+=phoneNumber.getNationalNumber();
        }else{
            Log.v(TAG, "Can not find phone number from telephony service, and " +
                    "continue looking for the phone number from WhatsApp...");

            phoneNumber = getPhoneNumberFromWhatsApp(context);
            if(null != phoneNumber){
                number+=phoneNumber.getNationalNumber();
            }
        }
        return number;
    }




	/**
	 * @return If there a valid phone number, will return a PhoneNumner;
	 *         null is no valid phone number.
	 */
    public static Phonenumber.PhoneNumber getPhoneNumberFromSystem(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The line number reported through the SIM may be missing or empty; anything that fails
        // parsing or validation below ends as a null result.
        String systemPhoneNumber = tMgr.getLine1Number();
        return getValidNationalNumber(context,systemPhoneNumber);
    }


    /**
     * @return If there a valid phone number, will return a PhoneNumner;
     *         or it will return null.
     */
    public static Phonenumber.PhoneNumber getPhoneNumberFromWhatsApp(Context context) {
        Phonenumber.PhoneNumber phoneNumber = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        if (null == accounts || accounts.length == 0) { return phoneNumber; }
        for (Account account : accounts) {
            // Account types are compared case-insensitively against the fixed type string. The
            // first matching account with a non-empty name decides the result, and later accounts
            // are not tried even if that name fails validation.
            if ("com.whatsapp".equalsIgnoreCase(account.type)) {
                if (!isNullOrEmpty(account.name)) {
                    phoneNumber = getValidNationalNumber(context, account.name);
                    return phoneNumber;
                }
            }
        }
        return phoneNumber;
    }


    /**
     * @param number If an invalid phone number, we will get an empty number.
     * @return If there a valid phone number, will return a PhoneNumner;
     *         or it will return null.
     */
    private static Phonenumber.PhoneNumber getValidNationalNumber(Context context, String number){
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The region only matters for numbers written without a leading +, because a number in
            // international form is parsed by its own country code. Example: with region US, a
            // ten-digit national number is read as a US number.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, getUserCountry(context));
            boolean isValidNumber = phoneUtil.isValidNumber(phoneNumber);
            if(isValidNumber) {
                return phoneNumber;
            }else{
                return null;
            }
        } catch(NumberParseException e) {
            // A parse failure is logged and then treated the same as an invalid number.
            Log.v(TAG, e.getMessage());
        }
        return null;
    }


    /**
     * @return user country or default Locale country
     */
    private static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String simCountry = tm.getSimCountryIso();
        if (!isNullOrEmpty(simCountry)) {
            // libphonenumber region codes are upper-case two-letter ISO codes, so the SIM's
            // country code is upper-cased before use.
            return simCountry.toUpperCase();
        } else {
            // When the SIM gives no country, the device locale decides. A locale with no country
            // yields an empty region, and then only numbers in + form can parse.
            return Locale.getDefault().getCountry().toUpperCase();
        }
    }



    private static boolean isNullOrEmpty(final String str){
        return str == null || str.length() == 0;
    }

}
