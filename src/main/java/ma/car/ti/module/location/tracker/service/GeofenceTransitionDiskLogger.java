/*
 * Appends each geofence transition delivered in an intent to a per-day CSV file in the module log
 * directory. onHandleIntent first checks hasPermission and skips intents that carry a location
 * client error. It then formats one line per triggering geofence, all with the same timestamp.
 * findLogByToday picks the file named for today's date and writes the header when the file is new,
 * and println appends the lines. Failures are logged and the lines are dropped.
 */
package ma.car.ti.module.location.tracker.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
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
import java.util.List;

import ma.car.ti.module.location.tracker.utils.ModuleUtil;

/**
 * This IntentService writes geofence transitions to a CSV log file, creating a new file every day.<br>
 * For example, logs for 2014/8/22 (yyyy/MM/dd) will be named as "gt_2014-08-22.csv"
 * 
 */
public class GeofenceTransitionDiskLogger extends IntentService {

	private static final String TAG = "GTDiskLogger";

	private static final String CSV_HEADER = "id, type, time";

	private static final String CSV_FORMAT = "{0}, {1}, {2}";

	private static final String DATA_FORMAT = "yyyy-MM-dd";

	private static final String TIMESTAMP_FORMAT = "HH:mm:ss.SSS";

	private static final String GEOFENCE_TRANSITION_FILE_FORMAT = "gt_{0}.csv";

	private static final SimpleDateFormat DEFAULT_DATE_FORMATER = new SimpleDateFormat(DATA_FORMAT);

	private static final SimpleDateFormat DEFAULT_TIME_FORMATER = new SimpleDateFormat(TIMESTAMP_FORMAT);

	public GeofenceTransitionDiskLogger() {
		super(TAG);
	}

	public GeofenceTransitionDiskLogger(String name) {
		super(name);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// INFO is the default loggable level, so this is on unless the tag's level is raised, e.g.
		// setprop log.tag.GTDiskLogger WARN turns it off.
		if (!hasPermission()) {
			Log.v(TAG, "Geofence transtion disk log function is disabled.");
		} else if (!LocationClient.hasError(intent)) {
			int transitionType = LocationClient.getGeofenceTransition(intent);
			// The time is taken once before the loop, so every geofence in this intent gets the
			// same time.
			String time = DEFAULT_TIME_FORMATER.format(new Date());
			List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);

			String[] lines = new String[geofences.size()];
			for (int i = 0; i < geofences.size(); i++) {
				Geofence g = geofences.get(i);
				// Any transition other than exit, dwell included, is recorded as enter.
				lines[i] = MessageFormat.format(CSV_FORMAT, g.getRequestId(), transitionType == Geofence.GEOFENCE_TRANSITION_EXIT ? "exit" : "enter", time);
			}

			try {
				// IOExceptions from resolving the log directory or opening the file end up in the
				// catch block and are only logged.
				File file = findLogByToday();
				println(file, lines);
				Log.v(TAG, "Geofence transtion udpated at " + time + ".");
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public static boolean hasPermission() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	/**
	 * If today's file is missing, appending the header creates it, so the header is always the
	 * first line of each day's file.
	 */
	private File findLogByToday() throws IOException {
		String today = DEFAULT_DATE_FORMATER.format(new Date());
		String filename = MessageFormat.format(GEOFENCE_TRANSITION_FILE_FORMAT, today);
		File file = new File(ModuleUtil.getLogDir(getApplicationContext()), filename);
		if (!file.exists()) {
			println(file, new String[] { CSV_HEADER });
		}
		return file;
	}

	/**
	 * Opening in append mode keeps earlier rows, and the writer is closed in finally. Only opening
	 * the file can throw here, because PrintWriter hides later write errors.
	 */
	private void println(File file, String[] lines) throws FileNotFoundException {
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
