/*
 * Carries one media request from JavaScript to the activity result handler. create reads the
 * requested media types and the success, error and cancel callbacks from a parameter map and keeps
 * the calling object, so the handler can later invoke the right callback on that caller.
 */
package ma.car.ti.module.media;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.util.TiConvert;

public class Event extends KrollProxy {

    /**
     * Single MIME type for every request. The gallery intent is filtered to any image format.
     */
    private static final String DEFAULT_IMAGE_TYPE = "image/*";

    private String[] mediaTypes;
    private KrollFunction success;
    private KrollFunction error;
    private KrollFunction cancel;

    private KrollObject caller;

    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public KrollFunction getSuccess() {
        return success;
    }

    public void setSuccess(KrollFunction success) {
        this.success = success;
    }

    public KrollFunction getError() {
        return error;
    }

    public void setError(KrollFunction error) {
        this.error = error;
    }

    public KrollFunction getCancel() {
        return cancel;
    }

    public void setCancel(KrollFunction cancel) {
        this.cancel = cancel;
    }

    public KrollObject getCaller() {
        return caller;
    }

    public void setCaller(KrollObject caller) {
        this.caller = caller;
    }

    public String getMediaMimeType() {
        return DEFAULT_IMAGE_TYPE;
    }

    /**
     * A key missing from the map leaves its callback null. A value of another type makes the cast
     * throw ClassCastException. mediaTypes is cast to Object[] before being converted to a string
     * array.
     */
    public static Event create(HashMap<Object, Object> parameters, KrollObject caller) {
        Event rc = new Event();
        rc.setMediaTypes(
                TiConvert.toStringArray((Object[]) parameters.get("mediaTypes")));
        rc.setSuccess((KrollFunction) parameters.get("success"));
        rc.setError((KrollFunction) parameters.get("error"));
        rc.setCancel((KrollFunction) parameters.get("cancel"));

        rc.setCaller(caller);
        return rc;
    }
}
