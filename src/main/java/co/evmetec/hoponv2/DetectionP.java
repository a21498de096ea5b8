/*
 * Collects distance-ranked detections and answers a wait for them. waitForDetection reports at
 * once when fresh items exist. Otherwise a low-priority worker blocks on lock until one of three
 * things happens: the CountDownTimer ends, updateDetection adds an item, or cancel runs. The
 * worker then posts the listener call to the Handler's thread with the list, or with null if the
 * list is empty. A cancel that arrives before the worker wakes posts nothing.
 */
package co.evmetec.hoponv2;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class DetectionP {
    /**
     * removeExpired drops items more than 20000 ms old, so an item exactly 20000 ms old stays.
     */
    private static final int REMOVE_BEACON_AFTER_MS = 20000;
    private CountDownTimer countDownTimer;
    /**
     * Timer length for each wait: 10000 ms, or 1000 after setDontWait or the two-argument
     * constructor.
     */
    private int waitTime = 10000;
    /**
     * updateDetection keeps this list sorted nearest first, and listeners receive this same list
     * object.
     */
    public ArrayList<DetectionItem> detectionItems = new ArrayList<>();
    private boolean haveResult;
    private boolean canceled;
    private final Object lock = new Object();
    /**
     * Set when a callback is delivered and reset by each waitForDetection; a posted callback that
     * finds it set does nothing.
     */
    private boolean resultDelivered = false;
    private OnDetectionListener onDetectionListener;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, which must exist; posted
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    public DetectionP() {
    }

    public DetectionP(long beaconUpdateMS, final int maxRepeatMiss) {
        waitTime = 1000;
    }

    public interface OnDetectionListener {
        void onDetection(ArrayList<DetectionItem> detectionItem);
    }

    public void waitForDetection(OnDetectionListener onDetectionListener) {
        resultDelivered = false;

        removeExpired();

        this.onDetectionListener = onDetectionListener;
        // With fresh items the listener runs synchronously on the caller's thread, and no worker
        // or timer starts.
        if (isDetected()) {
            if (!resultDelivered) {
                resultDelivered = true;
                onDetectionListener.onDetection(detectionItems);
            }
        } else {
            Thread t = new Thread(new DetectionRunnable());
            t.setPriority(Thread.MIN_PRIORITY);

            // Otherwise a leftover timer's onFinish could set haveResult and end this new wait
            // early.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            synchronized (lock) {
                canceled = false;
                haveResult = false;
            }
            t.start(); // only now: a cancel from onPause must not end the new wait at once
            countDownTimer = new CountDownTimer(waitTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    synchronized (lock) {
                        haveResult = true;
                        lock.notifyAll();
                    }
                }
            };
            countDownTimer.start();
        }
    }

    class DetectionRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                // Interrupts are only printed and spurious wake-ups loop back, so only the two
                // flags end the wait.
                while (!canceled && !haveResult) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!canceled) {
                    // Emptiness is judged here under lock, but the list is read again when the
                    // posted runnable runs.
                    if (isDetected()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!resultDelivered) {
                                    resultDelivered = true;
                                    onDetectionListener.onDetection(detectionItems);
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!resultDelivered) {
                                    resultDelivered = true;
                                    onDetectionListener.onDetection(null);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The timer keeps running; its onFinish only sets haveResult, which the next wait resets.
     */
    public void cancel() {
        synchronized (lock) {
            canceled = true;
            lock.notifyAll();
        }
    }

    /**
     * Counts the items as they stand; expiry is not applied here.
     */
    public boolean isDetected() {
        return detectionItems.size() > 0;
    }

    public void setDontWait() {
        waitTime = 1000;
    }

    public static class DistanceComparator implements Comparator<DetectionItem> {
        @Override
        public int compare(DetectionItem o1, DetectionItem o2) {
            return Double.compare(o1.distance, o2.distance);
        }
    }

    /**
     * Reports are not merged by code: reporting stop 42 at 15.0 and then at 8.5 leaves two
     * entries, ordered 8.5 then 15.0. Setting haveResult ends a pending wait at the first report.
     * Calling notifyAll before setting the flag is harmless, because the worker cannot recheck it
     * until lock is released.
     */
    public synchronized void updateDetection(long busStopCode, int sourceType, double distance) {
        synchronized (lock) {
            detectionItems.add(new DetectionItem(
                    busStopCode, sourceType, System.currentTimeMillis(), distance));
            removeExpired();
            Collections.sort(detectionItems, new DistanceComparator());
            lock.notifyAll();
            haveResult = true;
        }
    }

    private void removeExpired() {
        Iterator<DetectionItem> iterator = detectionItems.iterator();
        while (iterator.hasNext()) {
            DetectionItem detectionItem = iterator.next();
            if ((System.currentTimeMillis() - detectionItem.timeStamp) > REMOVE_BEACON_AFTER_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order: long, int, long,
     * double.
     */
    public static class DetectionItem implements Parcelable {
        public long code;
        public int sourceType;
        public long timeStamp;
        public double distance;

        public DetectionItem(long code, int sourceType, long timeStamp, double distance) {
            this.code = code;
            this.sourceType = sourceType;
            this.timeStamp = timeStamp;
            this.distance = distance;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.code);
            dest.writeInt(this.sourceType);
            dest.writeLong(this.timeStamp);
            dest.writeDouble(this.distance);
        }

        protected DetectionItem(Parcel in) {
            this.code = in.readLong();
            this.sourceType = in.readInt();
            this.timeStamp = in.readLong();
            this.distance = in.readDouble();
        }

        public static final Parcelable.Creator<DetectionItem> CREATOR = new Parcelable.Creator<DetectionItem>() {
            @Override
            public DetectionItem createFromParcel(Parcel source) {
                return new DetectionItem(source);
            }

            @Override
            public DetectionItem[] newArray(int size) {
                return new DetectionItem[size];
            }
        };
    }

}
