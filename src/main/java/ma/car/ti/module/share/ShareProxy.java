/*
 * Holds the options of one share: content fields, recipients and three script functions, read once
 * from a KrollDict built on the caller's map. toSendIntent turns the content fields into an
 * ACTION_SEND intent, which CarmaNativeShareModule launches. ShareResultHandler later reads the
 * success, error and callback functions from this same object to report the outcome. Setters
 * replace a field outright and keep array and Uri references as given.
 */
package ma.car.ti.module.share;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

@Kroll.proxy(creatableInModule=CarmaNativeShareModule.class)
public class ShareProxy extends KrollProxy {
	
	/**
	 * Map passed by the no-argument constructor, so that proxy starts with no options; no code
	 * here writes to it.
	 */
	private static final HashMap EMPTY_MAP = new HashMap(0);
	
	/**
	 * This key used to label callback function when user choose this activity and share success.  
	 */
	private KrollFunction success;
	
	/**
	 * This key used to label callback function when user prefer to choose other activities and abort current one.
	 */
	private KrollFunction error;
	
	/**
	 * This key used to label the callback function both success and failed situations.
	 */
	private KrollFunction callback;
	
	/**
	 * Option names read from the caller's map; each one fills one field below.
	 */
	private static final String KEY_MIME = "mime";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TITLE_ON_CHOOSER = "titleOnChooser";
	private static final String KEY_HTML_TEXT = "html";
	private static final String KEY_STREAM = "stream";
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_TO = "to";
	private static final String KEY_CC = "cc";
	private static final String KEY_BCC = "bcc";
	
	/**
	 * Option names for the three script functions; a value stored under any of them must be a
	 * KrollFunction.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_ERROR = "error";
	private static final String KEY_CALLBACK = "callback";
	
	/**
	 * Intent extra key for the HTML text, the same as Intent.EXTRA_HTML_TEXT.
	 */
	private static final String ANDROID_INTENT_EXTRA_HTML_TEXT_V16 = "android.intent.extra.HTML_TEXT";
	
	private String mimeType;
	private String text;
	private String chooserTitle;
	private String htmlText;
	/**
	 * Kept as a Uri; setStreamValue and getStreamValue convert to and from its string form.
	 */
	private Uri stream;
	private String subject;
	/**
	 * Recipient arrays are stored by reference and put into the intent as given, null included.
	 */
	private String[] to;
	private String[] cc;
	private String[] bcc;

	public ShareProxy(){
		this(EMPTY_MAP);
	}
	
	public ShareProxy(HashMap options)
	{
		// Wrapping the map in KrollDict gives typed reads; to, cc and bcc are read as string
		// arrays.
		KrollDict prop = new KrollDict(options);

		this.setMimeType(prop.getString(KEY_MIME));
		this.setText(prop.getString(KEY_TEXT));
        this.setChooserTitle(prop.getString(KEY_TITLE_ON_CHOOSER));
        this.setHtmlText(prop.getString(KEY_HTML_TEXT));
        // The stream option arrives as a string and is parsed into a Uri here.
        this.setStreamValue(prop.getString(KEY_STREAM));
        this.setSubject(prop.getString(KEY_SUBJECT));
        this.setTo(prop.getStringArray(KEY_TO));
        this.setCc(prop.getStringArray(KEY_CC));
        this.setBcc(prop.getStringArray(KEY_BCC));

        // An absent or null entry leaves the function null, which ShareResultHandler then skips; a
        // value that is not a function fails the cast with ClassCastException.
        this.setCallback(prop.containsKeyAndNotNull(KEY_CALLBACK)? (KrollFunction) prop.get(KEY_CALLBACK) : null);
		this.setSuccess(prop.containsKeyAndNotNull(KEY_SUCCESS) ? (KrollFunction) prop.get(KEY_SUCCESS) : null);
		this.setError(prop.containsKeyAndNotNull(KEY_ERROR) ? (KrollFunction) prop.get(KEY_ERROR) : null);
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getChooserTitle() {
		return chooserTitle;
	}

	public void setChooserTitle(String titleOnChooser) {
		this.chooserTitle = titleOnChooser;
	}
	
	public String getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

    public String getStreamValue (){
        return stream == null ? null : stream.toString();
    }
    
	public void setStreamValue(String stream){
        // Null stays null rather than being parsed, so an unset stream adds no EXTRA_STREAM extra.
        this.stream = stream == null ? null : Uri.parse(stream);
    }

    public Uri getStream() {
        return stream;
    }

    public void setStream(Uri stream) {
        this.stream = stream;
    }

    public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public void setBcc(String[] bcc) {
		this.bcc = bcc;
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

	public KrollFunction getCallback() {
		return callback;
	}

	public void setCallback(KrollFunction callback) {
		this.callback = callback;
	}

    /**
     * Builds a new intent on each call from the current field values.
     */
    public Intent toSendIntent(){
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        // The type comes straight from the mime option and may be null.
        sendIntent.setType(this.getMimeType());
        // Text, recipients, subject and HTML text are put even when null; only the stream and the
        // chooser title are left out when absent.
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.getText());

        if (this.getStream() != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM,  this.getStream());
        }

        if (this.getChooserTitle() != null) {
            // The same title is also given to the chooser by CarmaNativeShareModule when one is
            // shown.
            sendIntent.putExtra(Intent.EXTRA_TITLE, this.getChooserTitle());
        }

        sendIntent.putExtra(Intent.EXTRA_EMAIL, this.getTo());
        sendIntent.putExtra(Intent.EXTRA_BCC, this.getBcc());
        sendIntent.putExtra(Intent.EXTRA_CC, this.getCc());

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getSubject());
        
        sendIntent.putExtra(ANDROID_INTENT_EXTRA_HTML_TEXT_V16, this.getHtmlText());

        // Lets the receiving app read the stream Uri, such as a content Uri that this app owns.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return sendIntent;
    }

    @Override
	public String toString() {
		// Lists the share fields plus the success and error functions; the arrays go through
		// Arrays.toString so their items show.
		return "ShareProxy [mimeType=" + mimeType + ", text=" + text
				+ ", chooserTitle=" + chooserTitle + ", htmlText=" + htmlText
				+ ", stream=" + stream + ", subject=" + subject + ", to="
				+ Arrays.toString(to) + ", cc=" + Arrays.toString(cc)
				+ ", bcc=" + Arrays.toString(bcc) + ", success=" + success
				+ ", error=" + error + "]";
	}
	
	
}
