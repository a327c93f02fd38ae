/*
 * Holds the settings of one location update request as a script-visible proxy. Timing,
 * displacement, expiry and priority are plain properties, while the enabled providers are packed
 * into one byte of bit flags. getProviders turns those flags back into Android LocationManager
 * provider names. Instances come either from scripts or from the Object[] constructor, which
 * passes its arguments to Kroll's creation-argument handling.
 */
package ma.car.ti.module.location;

import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

@Kroll.proxy
public class LocationRequestConfig extends KrollProxy {
    /**
     * Distinct bits let providers combine by OR. ALL_PROVIDER is 7, with all three set.
     */
    public static final byte GPS_PROVIDER     = 1;
    public static final byte NETWORK_PROVIDER = 1 << 1;
    public static final byte PASSIVE_PROVIDER = 1 << 2;
    public static final byte ALL_PROVIDER     = (GPS_PROVIDER | NETWORK_PROVIDER | PASSIVE_PROVIDER);


    private long interval;
    private double smallestDisplacement;
    private long fastestInterval;
    private long expirationTime;
    private long expirationDuration;
    /**
     * Starts at 0, so a new config has no provider until addProvider is called.
     */
    private byte codeOfProviders = 0;
    /**
     * Stays at the no-power priority until setPriority is called.
     */
    private int priority = LocationRequest.PRIORITY_NO_POWER;

    public LocationRequestConfig() {
    }

    public LocationRequestConfig(Object[] args) {
        handleCreationArgs(null, args);
    }

    @Kroll.getProperty
    public long getInterval() {
        return interval;
    }

    @Kroll.setProperty
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Kroll.getProperty
    public double getSmallestDisplacement() {
        return smallestDisplacement;
    }

    @Kroll.setProperty
    public void setSmallestDisplacement(double smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
    }

    @Kroll.getProperty
    public long getFastestInterval() {
        return fastestInterval;
    }

    @Kroll.setProperty
    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    @Kroll.getProperty
    public long getExpirationTime() {
        return expirationTime;
    }

    @Kroll.setProperty
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    @Kroll.getProperty
    public long getExpirationDuration() {
        return expirationDuration;
    }

    @Kroll.setProperty
    public void setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    @Kroll.getProperty
    public int getPriority() {
        return priority;
    }

    @Kroll.setProperty
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Kroll.method
    public boolean isProviderEnabled(byte provider) {
        // True only when every bit of provider is set. With codeOfProviders 3, asking for 1 gives
        // true and asking for 4 gives false.
        return (this.codeOfProviders & provider) == provider;
    }

    @Kroll.method
    public void addProvider(int provider) {
        // Because & binds tighter than |, existing bits are masked to the three known flags before
        // the new bits are ORed in, and the int is cast down to a byte. Starting from 1,
        // addProvider(2) gives 3.
        codeOfProviders = (byte) (codeOfProviders & ALL_PROVIDER | provider);
    }

    public List<String> getProviders() {
        // Names are added in the fixed order GPS, network, passive, whatever order providers were
        // added in. With no flags set, the list is empty.
        List<String> providers = new ArrayList<String>(3);

        if(isProviderEnabled(GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }

        if(isProviderEnabled(NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }

        if(isProviderEnabled(PASSIVE_PROVIDER)) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }

        return providers;
    }

    @Override
    public String toString() {
        return "LocationRequestConfig [codeOfProviders=" + codeOfProviders + ", interval=" + interval
                + ", smallestDisplacement=" + smallestDisplacement + ", fastestInterval=" + fastestInterval
                + ", expirationTime=" + expirationTime + ", expirationDuration=" + expirationDuration
                + ", priority=" + priority + "]";
    }
}
