/*
 * Stores one JSON-serialized BlueStatusSave per calendar day in a cache subdirectory, and builds
 * segment reports from yesterday's file. startDay creates today's file once, and updateState
 * loads, changes and rewrites it. createStatusReports and deleteOld work on yesterday's file. The
 * public methods other than deleteOld are synchronized on the single shared instance, so the
 * service's calls do not interleave reads and writes of the day files.
 */
package co.evmetec.bluestatus;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BlueStatusHelper {
    private static final String TAG = "BlueStatusHelper";
    private static final String BlueStatusDir = "blue_status_report";
    private static final int FILE_TODAY = 0;
    private static final int FILE_YESTERDAY = 1;
    private static BlueStatusHelper blueStatusHelper = null;
    private File blueStatusDir;

    /**
     * mkdir creates only the last directory level and relies on the cache directory already
     * existing. A failure throws, so getInstance never returns a helper without its directory.
     */
    private BlueStatusHelper(Context context) throws IOException {

        blueStatusDir = new File(context.getCacheDir(), BlueStatusDir);
        if (blueStatusDir.exists()) {
            Log.v(TAG, blueStatusDir.getAbsolutePath() + " exists");
        } else {
            if (!blueStatusDir.mkdir()) {
                Log.e(TAG, blueStatusDir.getAbsolutePath() + " failed to create");
                throw new IOException();
            } else {
                Log.v(TAG, blueStatusDir.getAbsolutePath() + " created");
            }
        }
    }

    /**
     * The first caller's context fixes the directory for the rest of the process. If construction
     * throws, the field stays null and the next call tries again.
     */
    public static BlueStatusHelper getInstance(Context context) throws IOException {
        if (blueStatusHelper == null) {
            blueStatusHelper = new BlueStatusHelper(context);
        }
        return blueStatusHelper;
    }

    public synchronized void startDay(int status) {
        Log.v(TAG, "startDay");
        File singleFile = getFile(FILE_TODAY);
        // An existing file is kept, so repeated start-of-day calls do not reset the day's record.
        if (!singleFile.exists()) {
            BlueStatusSave blueStatusSave = new BlueStatusSave(status);
            save(blueStatusSave, singleFile);
        }
    }

    public synchronized void updateState(int status) {
        BlueStatusSave blueStatusSave = loadTodayFile();
        // Without today's file the status is dropped, so startDay must run first.
        if (blueStatusSave != null) {
            blueStatusSave.updateBlueStats(status);
            save(blueStatusSave, getFile(FILE_TODAY));
        }
    }

    public synchronized BlueStatusSave loadTodayFile() {
        return load(getFile(FILE_TODAY));
    }

    public synchronized ArrayList<BlueStatusReport> createStatusReports(int startTime, int endTime, int divider) {

        BlueStatusSave blueStatusSave = load(getFile(FILE_YESTERDAY));
        // This is integer division. Hours 8 to 20 in 3 segments give each = 4 and the ranges 8-12,
        // 12-16 and 16-20; hours 0 to 23 in 2 segments give each = 11 and the ranges 0-11 and
        // 11-22. A divider of 0 throws ArithmeticException. An each below 1, for example more
        // segments than hours, returns null just as a missing file does.
        int each = (endTime - startTime) / divider;
        if (blueStatusSave == null || each < 1) {
            return null;
        }
        ArrayList<BlueStatusReport> blueStatusReports = new ArrayList<>();

        int status;
        for (int i = 0; i < divider; i++) {
            int start = each * i + startTime;
            int end = start + each;
            status = blueStatusSave.getStatusAtRange(start, end);
            // 0 means no known status for this range
            if (status == 0)
                continue;
            blueStatusReports.add(new BlueStatusReport(start, end, status));
        }
        return blueStatusReports;
    }


    private File getFile(int type) {
        Calendar calendar = Calendar.getInstance();
        if (type == FILE_YESTERDAY) {
            calendar.add(Calendar.DATE, -1);
        }

        // The name is the date text from the default locale's date format, which gives one file
        // per calendar day.
        String date = DateFormat.getDateInstance().format(calendar.getTime());

        return new File(blueStatusDir, date);
    }

    /**
     * Overwrites the whole file with the object's JSON; write failures are only logged.
     */
    private void save(BlueStatusSave blueStatusSave, File file) {
        try {
            FileWriter w = new FileWriter(file);
            Gson gson = new Gson();
            gson.toJson(blueStatusSave, w);
            w.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing file, a failed open or invalid JSON, and callers treat null as no
     * record.
     */
    private BlueStatusSave load(File file) {
        BlueStatusSave saveSingle = null;

        if (!file.exists()) {
            Log.v(TAG, "load" + file.getAbsolutePath() + " not exits");
            return null;
        }
        Gson gson = new Gson();
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            saveSingle = gson.fromJson(reader, BlueStatusSave.class);
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
            try {
                reader.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return saveSingle;
    }

    public void deleteOld() {
        File file = getFile(FILE_YESTERDAY);
        // The delete result is ignored, so a missing file is not an error.
        file.delete();
    }
}
