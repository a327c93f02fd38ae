/*
 * Writes one CSV row per location request level change into a per-day file under the module log
 * directory. start puts the level's id into an intent for this service. onHandleIntent checks that
 * logging is enabled, turns the id back into a level and formats its id, interval, smallest
 * displacement and the current time. findLogByToday picks today's file and adds the header when
 * creating it, and println appends the row. IO failures are only logged.
 */
package ma.car.ti.module.location.tracker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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

/**
 * This IntentService writes location request level changes to a CSV log file, creating a new file every day.<br>
 * For example, logs for 2014/8/22 (yyyy/MM/dd) will be named as "lcl_2014-08-22.csv"
 * 
 */
public class LocationCollectLevelDiskLogger extends IntentService {

	private static final String TAG = "LCLDiskLogger";

	private static final String CSV_HEADER = "id, interval, displacement, time";

	private static final String CSV_FORMAT = "{0}, {1}, {2}, {3}";

	private static final String DATA_FORMAT = "yyyy-MM-dd";

	private static final String TIMESTAMP_FORMAT = "HH:mm:ss.SSS";

	private static final String LOCATION_COLLECT_LEVEL_FILE_FORMAT = "lcl_{0}.csv";
	
	/**
	 * start and onHandleIntent must both use this key for the level id to make the round trip.
	 */
	private final static String KEY_LOCATION_REQUEST_ID = "locationRequestId";

	private static final SimpleDateFormat DEFAULT_DATE_FORMATER = new SimpleDateFormat(DATA_FORMAT);

	private static final SimpleDateFormat DEFAULT_TIME_FORMATER = new SimpleDateFormat(TIMESTAMP_FORMAT);

	public LocationCollectLevelDiskLogger() {
		super(TAG);
	}

	public LocationCollectLevelDiskLogger(String name) {
		super(name);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!hasPermission()) {
			Log.v(TAG, "location collect level disk log function is disabled.");
		} else {
			String time = DEFAULT_TIME_FORMATER.format(new Date());
			// A missing extra becomes -1; whenever getById returns null, no row is written.
			LocationRequestLevel level = LocationRequestLevel.getById(intent.getIntExtra(KEY_LOCATION_REQUEST_ID, -1));
			if (level != null) {
				// Each value is made a string so MessageFormat prints it as is, without locale
				// grouping commas that would split a CSV field, e.g. 60000 stays 60000.
				String line = MessageFormat.format(CSV_FORMAT, level.getId() + "", level.getInterval() + "", level.getSmallestDisplacement() + "", time);

				try {
					File file = findLogByToday();
					println(file, line);
					Log.v(TAG, "Location request level udpated at " + time + ".");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * The level must not be null. The service then runs onHandleIntent on its own worker thread,
	 * apart from the caller.
	 */
	public static void start(Context context, LocationRequestLevel level) {
		Intent intent = new Intent(context, LocationCollectLevelDiskLogger.class);
		intent.putExtra(KEY_LOCATION_REQUEST_ID, level.getId());
		context.startService(intent);
	}

	/**
	 * Logging stays on unless the LCLDiskLogger tag's loggable level is raised above INFO, which
	 * is the default level.
	 */
	public static boolean hasPermission() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	/**
	 * Creating the day's file by appending the header makes sure the header is its first row.
	 */
	private File findLogByToday() throws IOException {
		String today = DEFAULT_DATE_FORMATER.format(new Date());
		String filename = MessageFormat.format(LOCATION_COLLECT_LEVEL_FILE_FORMAT, today);
		File file = new File(ModuleUtil.getLogDir(getApplicationContext()), filename);
		if (!file.exists()) {
			println(file, CSV_HEADER);
		}
		return file;
	}

	/**
	 * Append mode keeps earlier rows, and varargs lets the header and data rows share this path.
	 * The writer is always closed in finally.
	 */
	private void println(File file, String... lines) throws FileNotFoundException {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true)));

			for (String line : lines) {
				out.println(line);
			}
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}

	}

}
