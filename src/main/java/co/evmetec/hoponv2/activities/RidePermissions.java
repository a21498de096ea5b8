/*
 * Checks a set of runtime permissions, requests only the ones not yet granted, and reports the
 * granted ones to a callback. Instances come from the Builder, which validates the activity, the
 * permissions and the request code. askNRun either calls back at once with the full list, when
 * every permission is already granted, or starts the system request. In that case the host
 * activity must pass its onRequestPermissionsResult to this object for the callback to run.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper that asks for runtime permissions and reports which ones were granted.
 */
public class RidePermissions {
    private final String[] requiredPermissions;
    /**
     * Set by the builder, and replaced when askNRun is called with a callback.
     */
    private RidePermissionResultCallback ridePermissionResultCallback;
    /**
     * The activity to call from and deliver results to.
     */
    private Activity activity;

    /**
     * The request code for pass through on return.
     */
    private int requestCode;

    /**
     * @param activity            pass permissions results here.
     * @param requestCode         identify permissions request and result.
     * @param requiredPermissions permissions to check and request.
     */
    private RidePermissions(Activity activity, String[] requiredPermissions, int requestCode) {
        this.requiredPermissions = requiredPermissions;
        this.requestCode = requestCode;
        this.activity = activity;
    }

    /**
     * @see #askNRun()
     */
    public void askNRun(RidePermissionResultCallback ridePermissionResultCallback) {
        // Replaces the builder's callback before checking.
        this.ridePermissionResultCallback = ridePermissionResultCallback;
        askNRun();
    }


    /**
     * Checks the permissions and requests the ones not granted yet; if all are granted, reports them at once.
     */
    public void askNRun() {

        final List<String> requestPermissions = new ArrayList<>();

        // Collects every required permission that the activity's context does not hold.
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity.getBaseContext(), requiredPermissions[i])) {
                requestPermissions.add(requiredPermissions[i]);
            }
        }

        // When all are granted, the callback receives a copy of the whole required list right
        // away, and no system dialog appears.
        if (requestPermissions.size() == 0) {
            ArrayList<String> list = new ArrayList<>(Arrays.asList(requiredPermissions));
            ridePermissionResultCallback.onRidePermissionResult(list);
            return;
        }

        // Only the missing permissions are requested. For example, if CAMERA and LOCATION are
        // required and CAMERA is already held, the request contains only LOCATION.
        String[] request = requestPermissions.toArray(new String[requestPermissions.size()]);
        ActivityCompat.requestPermissions(activity, request, requestCode);
    }

    /**
     * Reports only the permissions granted in this result. In the example above the callback gets
     * [LOCATION] or an empty list, never the CAMERA granted earlier. An empty permissions array
     * gives an empty list.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ArrayList<String> permissionGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) permissionGranted.add(permissions[i]);
        }
        ridePermissionResultCallback.onRidePermissionResult(permissionGranted);
    }

    public interface RidePermissionResultCallback {
        void onRidePermissionResult(ArrayList<String> permissionsGrantedFrom);
    }

    /**
     * Helper for simple validation and creation process of RidePermissions objects.
     */
    public static class Builder {
        private android.app.Activity mActivity;
        private int mRequestCode;
        private List<String> requiredPermissions;
        private RidePermissionResultCallback mRidePermissionResultCallback;

        public Builder setActivity(Activity activity) {
            this.mActivity = activity;
            return this;
        }


        public Builder setRequestCode(int requestCode) {
            this.mRequestCode = requestCode;
            return this;
        }

        public Builder setCallback(RidePermissionResultCallback ridePermissionResultCallback) {
            mRidePermissionResultCallback = ridePermissionResultCallback;
            return this;
        }

        public Builder setPermissions(String[] permissions) {
            // Arrays.asList gives a fixed-size view of the array. build copies it into a new
            // array.
            this.requiredPermissions = Arrays.asList(permissions);
            return this;
        }

        /**
         * A missing activity throws the checked InstantiationException. Missing permissions or a
         * request code of 0 throw InstantiationError, which is an Error. The callback is optional.
         */
        public RidePermissions build() throws InstantiationException {
            if (null == this.mActivity) {
                throw new InstantiationException("activity not set");
            }
            if (null == this.requiredPermissions) {
                throw new InstantiationError("requiredPermission not set");
            }
            // 0 counts as unset, so 0 cannot be used as a request code.
            if (this.mRequestCode == 0) {
                throw new InstantiationError("requestCode not set");
            }
            final RidePermissions ridePermissions = new RidePermissions(
                    mActivity, requiredPermissions.toArray(new String[requiredPermissions.size()]),
                    this.mRequestCode
            );
            ridePermissions.ridePermissionResultCallback = mRidePermissionResultCallback;
            return ridePermissions;
        }

    }
}
