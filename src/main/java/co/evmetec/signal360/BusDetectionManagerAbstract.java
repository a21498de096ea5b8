/*
 * Runs a detection session. startDetection opens a waiting window, optionally ended by a countdown
 * of detectionTimeout seconds that reports onTimeout. Reports passed to detected() reach the
 * callback only while the window is open, and a report closes the window unless multiDetection is
 * set. startDetection, stopDetection and detected are synchronized on the instance. The lifecycle
 * hooks are empty so subclasses can attach a real signal source.
 */
package co.evmetec.signal360;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class BusDetectionManagerAbstract {
    private static final String TAG = "BusDetectionManagerAbs";

    private CountDownTimer detectionCountDownTimer;
    private long detectionTimeout; // in seconds
    private DetectionCallback detectionCallback;
    /**
     * Gates every report. It is true only between startDetection and stopDetection.
     */
    public boolean isWaiting;
    /**
     * When true, the session stays open after each detection until it is stopped or times out.
     */
    private boolean multiDetection;

    public interface DetectionCallback {
        void onBusDetected(long beaconCode, int idSource);
        void onTimeout();
    }


    public BusDetectionManagerAbstract(DetectionCallback callback, long timeoutDetection, boolean multiDetection) {
        detectionTimeout = timeoutDetection;
        detectionCallback = callback;
        isWaiting = false;
        this.multiDetection = multiDetection;
    }

    public void prepare(Context context) {
    }

    public void onStart(Context context) {
    }

    /**
     * Cancels only the timer. isWaiting is left unchanged, so an open session can still accept
     * reports.
     */
    public void onDestroy() {
        if (detectionCountDownTimer != null) {
            detectionCountDownTimer.cancel();
            detectionCountDownTimer = null;
        }
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public synchronized void startDetection() {
        Log.v(TAG, "startDetection");
        // A repeated start is ignored, which prevents a second timer from being created.
        if (isWaiting)
            return;
        isWaiting = true;
        // A timeout of zero or below starts no timer, so the session waits until stopDetection. A
        // timeout of 30 gives a 30000 ms countdown with ticks every 1000 ms, and the ticks do
        // nothing.
        if (detectionTimeout > 0) { //start timer for timeout
            detectionCountDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(detectionTimeout), TimeUnit.SECONDS.toMillis(1)) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Log.d(TAG, "detectionCountDownTimer:onFinish");
                    // Reports a timeout only if the session is still open. It then calls
                    // stopDetection, which dispatches to any subclass override, so the underlying
                    // source stops as well.
                    if (isWaiting) {
                        detectionCallback.onTimeout(); //report on timeout
                    }
                    stopDetection();
                }
            }.start();
        }
    }


    public synchronized void stopDetection() {
        Log.v(TAG, "stopDetection");
        isWaiting = false;
        if (detectionCountDownTimer != null) {
            detectionCountDownTimer.cancel();
            detectionCountDownTimer = null;
        }
    }

    public synchronized void detected(long beaconCode, int idSource) {
        if (!isWaiting) {
            return;
        }
        // In single-detection mode the session closes before the callback runs, so reports
        // arriving later are dropped.
        if (!multiDetection) {
            stopDetection();
        }
        if (getDetectionCallback() != null) {
            getDetectionCallback().onBusDetected(beaconCode, idSource);
        }
    }

    public DetectionCallback getDetectionCallback() {
        return detectionCallback;
    }

    /**
     * Takes effect at the next startDetection. A countdown that is already running keeps its
     * original length.
     */
    public void setTimeout(long detectionTimeout) {
        this.detectionTimeout = detectionTimeout;
    }
}
