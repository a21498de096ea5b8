/*
 * Defines the steps every preload job follows and the result it reports. run asks shouldLoad
 * whether to load and then calls loadData. If that outcome is MISSING and isInCache finds usable
 * data, run downgrades it to CACHE, and it stores the final outcome for get. The Future side is
 * minimal: isDone only reports whether run has stored a result, get returns it without waiting,
 * and cancel always refuses. PreLoadResult carries a status code, an optional reason in why, and
 * error texts, and it can be written to a Parcel.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class PreLoadTask implements RunnableFuture<PreLoadTask.PreLoadResult> {
    private Context context;
    public String name;
    /**
     * Null until run completes; isDone and both get methods read this field.
     */
    private PreLoadResult mPreLoadResult;

    public PreLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        if (shouldLoad()){
            PreLoadResult loadResult = loadData();
            // Fall back to cached data when loading failed
            if (loadResult.getLoadStatus() == PreLoadResult.STATUS_MISSING && isInCache()) {
                // A MISSING result that carries TOKEN_INVALID is replaced here too, so its why
                // value is dropped whenever a usable cached copy exists.
                mPreLoadResult = new PreLoadResult(PreLoadResult.STATUS_CACHE);
            } else {
                mPreLoadResult = loadResult;
            }
        } else {
            // No isInCache check is needed here: the cache-backed subclasses return false from
            // shouldLoad only when the entry is both valid and passes its check.
            mPreLoadResult = new PreLoadResult(PreLoadResult.STATUS_CACHE);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mPreLoadResult != null;
    }

    @Override
    public PreLoadResult get() throws InterruptedException, ExecutionException {
        // Returns at once; before run has stored a result this gives null rather than waiting.
        return mPreLoadResult;
    }

    @Override
    public PreLoadResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout is ignored, and TimeoutException is never thrown.
        return get();
    }

    public Context getContext() {
        return context;
    }

    protected abstract PreLoadResult loadData();
    protected abstract boolean shouldLoad();
    protected abstract boolean isInCache();

   public static class PreLoadResult implements Parcelable {
        public static final Creator<PreLoadResult> CREATOR = new Creator<PreLoadResult>() {
            @Override
            public PreLoadResult createFromParcel(Parcel in) {
                return new PreLoadResult(in);
            }

            @Override
            public PreLoadResult[] newArray(int size) {
                return new PreLoadResult[size];
            }
        };

        /**
         * Reads status, errorTitle and errorMessage in the order writeToParcel writes them. why is
         * not in the parcel, so it comes back as 0.
         */
        protected PreLoadResult(Parcel in) {
            status = in.readInt();
            errorTitle = in.readString();
            errorMessage = in.readString();
        }

        public PreLoadResult(int status) {
            this.status = status;
        }

        public PreLoadResult(int status, int why) {
            this.status = status;
            this.why = why;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(status);
            dest.writeString(errorTitle);
            dest.writeString(errorMessage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({STATUS_MISSING, STATUS_CACHE, STATUS_NEW})
        @interface loadStatus {}
        public static final int STATUS_MISSING = 0;
        public static final int STATUS_CACHE = 1;
        public static final int STATUS_NEW = 2;
        /**
         * A value for the why field, not for status. It equals STATUS_CACHE numerically, so the
         * two fields must not be compared with each other.
         */
        public static final int TOKEN_INVALID = 1;

        public int status;
        /**
         * Zero unless set by the two-argument constructor.
         */
        public int why;
        public String errorTitle;
        public String errorMessage;

        public void setLoadStatus(int val) {
            status = val;
        }

        public int getLoadStatus() {
            return status;
        }
    }
}
