/*
 * Appends each received location as one CSV line to a per-day file in the module's log directory,
 * but only when DEBUG logging is enabled for this tag. startService stores the location under the
 * key that onHandleIntent reads back. The handler formats the line, picks today's file (writing
 * the header first if the file is new) and appends to it. IntentService handles intents one at a
 * time on its worker thread.
 */
package ma.car.ti.module.location.tracker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ma.car.ti.module.location.tracker.utils.ModuleUtil;

public class LocationUpdateDiskLogger extends IntentService {
	private static final String TAG = "LUDiskLogger";

	private static final String DATA_FORMAT = "yyyy-MM-dd";
	private static final String DT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Both formatters use the device's default locale and time zone.
	 */
	private static final SimpleDateFormat DEFAULT_DATE_FORMATER = new SimpleDateFormat(
			DATA_FORMAT);
	private static final SimpleDateFormat DEFAULT_DT_FORMATER = new SimpleDateFormat(
			DT_FORMAT);

	private static final String CSV_HEADER = "longitude, latitude, timestamp, accuracy, bearing, speed, time";
	private static final String CSV_FORMAT = "{0}, {1}, {2}, {3}, {4}, {5}, {6}";

	private static final String LOCATION_UPDATE_FILENAME_FORMAT = "location_{0}.csv";

	public LocationUpdateDiskLogger() {
		super(TAG);
	}

	public LocationUpdateDiskLogger(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The gate is checked before anything else, so a disabled logger does no parsing or file
		// work.
		if (!hasPermission()) {
			Log.v(TAG, "location update disk log function is disabled.");
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		Location location = bundle
				.getParcelable(LocationClient.KEY_LOCATION_CHANGED);
		if (location == null) {
			return;
		}

		String line = generateLine(location);
		try {
			File file = findLogByToday();
			println(file, line);
			Log.v(TAG, "Location udpated at " + new Date() + ".");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private String generateLine(Location location) {
		// Values are turned into strings before MessageFormat sees them; otherwise numbers such as
		// the timestamp would be locale-formatted with grouping separators, which would add commas
		// inside a CSV field.
		String longitude = "" + location.getLongitude();
		String latitude = "" + location.getLatitude();
		String timestamp = "" + location.getTime();
		String accuracy = "" + location.getAccuracy();
		String bearing = "" + location.getBearing();
		String speed = "" + location.getSpeed();

		// The time column comes from the fix time, while the log message below uses the time of
		// handling.
		String time = DEFAULT_DT_FORMATER.format(new Date(location.getTime()));

		return MessageFormat.format(CSV_FORMAT, longitude, latitude, timestamp,
				accuracy, bearing, speed, time);
	}

	/**
	 * True when the tag's loggable level is DEBUG or VERBOSE, for example after setting the
	 * log.tag.LUDiskLogger system property.
	 */
	public static boolean hasPermission() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	private File findLogByToday() throws IOException {
		// The file is chosen by the current clock, not the fix time, so a fix taken just before
		// midnight but handled after it goes to the next day's file.
		String today = DEFAULT_DATE_FORMATER.format(new Date());
		String filename = MessageFormat.format(
				LOCATION_UPDATE_FILENAME_FORMAT, today);

		File file = new File(ModuleUtil.getLogDir(getApplicationContext()),
				filename);
		// FileOutputStream in append mode creates the file, so the header is written only once per
		// day; an existing empty file gets no header.
		if (!file.exists()) {
			// Add header
			println(file, CSV_HEADER);
		}
		return file;
	}

	private void println(File file, String... lines)
			throws FileNotFoundException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(file, true)));
			for (String line : lines)
				writer.println(line);
			writer.flush();
		} finally {
			// The null check covers a FileOutputStream that fails to open, which throws
			// FileNotFoundException before writer is assigned; that exception reaches the catch in
			// onHandleIntent.
			if (writer != null)
				writer.close();
		}
	}

	public static void startService(Context context, Location location) {
		Intent intent = new Intent(context, LocationUpdateDiskLogger.class);
		// Uses the same key that onHandleIntent reads, so the location survives the trip through
		// the intent.
		intent.putExtra(LocationClient.KEY_LOCATION_CHANGED, location);
		context.startService(intent);
	}
}
