/*
 * Parcelable record of the latest detected code, its source type and when it was seen. It also
 * lets a caller wait up to 10 s for a fresh detection. waitForDetection answers at once if the
 * last update is under 10 s old. Otherwise it starts a low-priority thread that blocks on lock
 * until updateDetection, cancel or a 10 s CountDownTimer wakes it, and the result or null then
 * goes to the listener through the Handler. Only code, sourceType and timeStamp are written to a
 * parcel.
 */
package co.evmetec.hoponv2;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Detection implements Parcelable {


    public long code;
    public int sourceType=0;
    public long timeStamp=0;
    private CountDownTimer countDownTimer;
    private boolean haveResult;
    private final Object lock=new Object();
    private boolean canceled=false;
    /**
     * Bound to the Looper of the thread that creates the object, so it must be created on a Looper
     * thread; listener results are posted there.
     */
    private final Handler handler=new Handler();
    private OnDetectionListener onDetectionListener;

    public Detection() {

    }

    public Detection(long code, int sourceType) {
        this.code = code;
        this.sourceType = sourceType;
        canceled=false;
    }

    protected Detection(Parcel in) {
        code = in.readLong();
        sourceType = in.readInt();
        timeStamp = in.readLong();
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "code:%d-sourceType%d",code,sourceType);

    }

    /**
     * Fresh means seen less than 10000 ms ago: an update 4 s back gives 4000, which is fresh,
     * while a timeStamp of 0 never counts.
     */
    public boolean isDetected() {
        long timePssed = System.currentTimeMillis() - timeStamp;
        boolean isDetected = (timePssed)<10000;
        return isDetected;
    }

    /**
     * Waking the waiter with haveResult set and a new timestamp makes the runnable report this
     * object rather than null.
     */
    public synchronized void updateDetection(long code, int sourceType) {
        synchronized (lock) {
            this.code = code;
            this.sourceType = sourceType;
            this.timeStamp = System.currentTimeMillis();
            haveResult=true;
            lock.notifyAll();
        }

    }

    public static final Creator<Detection> CREATOR = new Creator<Detection>() {
        @Override
        public Detection createFromParcel(Parcel in) {
            return new Detection(in);
        }

        @Override
        public Detection[] newArray(int size) {
            return new Detection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.code);
        dest.writeInt(this.sourceType);
        dest.writeLong(this.timeStamp);
    }

    public void waitForDetection(OnDetectionListener onDetectionListener) {
        this.onDetectionListener = onDetectionListener;
        if (isDetected()) {
            onDetectionListener.onDetection(this);
        } else {
            Thread thread = new Thread(new DetectionRunnable());
            thread.setPriority(Thread.MIN_PRIORITY);
            // The earlier timer is cancelled so its onFinish cannot end this new wait early.
            if (countDownTimer != null) {
                countDownTimer.cancel();

            }
            // The flags are reset before the thread starts, so a leftover result or cancel from a
            // previous wait does not end this one at once.
            synchronized (lock) {
                canceled = false;
                haveResult = false;
            }
            thread.start();
            // When the 10 s run out, the timer wakes the runnable, which reports null if no fresh
            // update arrived meanwhile.
            countDownTimer = new CountDownTimer(10000, 1000) {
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
            }.start();

        }
    }

    /**
     * The waiting thread leaves its loop and calls no listener.
     */
    public void cancel() {
        synchronized (lock) {
            canceled = true;
            lock.notifyAll();

        }
    }

    class DetectionRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                // The loop guards against spurious wakeups, and wait releases lock so that
                // updateDetection, cancel and the timer can enter.
                while (!canceled && !haveResult) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The outcome depends on freshness, not on who woke the thread, so an update that
                // lands just as the timer fires still counts.
                if (!canceled) {
                    if (isDetected()) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDetectionListener.onDetection(Detection.this);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDetectionListener.onDetection(null);
                            }
                        });
                    }


                }
            }
        }
    }

    public interface OnDetectionListener {
        void onDetection(Detection detection);
    }
}
