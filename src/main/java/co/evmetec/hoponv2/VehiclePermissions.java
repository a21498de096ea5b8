/*
 * Checks a set of runtime permissions and asks the user only for those not yet granted, reporting
 * the outcome through VehiclePermissionsResultCallback. Builder validates its inputs and creates
 * an instance. askNRun either calls back at once when everything is held or starts the system
 * request, whose result the host activity must pass on to onRequestPermissionsResult.
 */
package co.evmetec.hoponv2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehiclePermissions {
    private int requestCode;
    private final String[] requiredPermissions;
    private Activity activity;
    private VehiclePermissionsResultCallback vehiclePermissionsResultCallback;

    private VehiclePermissions(Activity activity, String[] permissions, int requestCode) {
        this.requiredPermissions = permissions;
        this.requestCode = requestCode;
        this.activity = activity;
    }

    /**
     * Replaces any callback set through the Builder before asking.
     */
    public void askNRun(VehiclePermissionsResultCallback vehiclePermissionsResultCallback) {
        this.vehiclePermissionsResultCallback = vehiclePermissionsResultCallback;
        askNRun();
    }

    public void askNRun() {
        List<String> toGrant = new ArrayList<>();
        for (String permission : this.requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this.activity.getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                toGrant.add(permission);
            }
        }

        // Every permission is already held: the callback gets the full required list right away
        // and no dialog is shown.
        if (toGrant.size() == 0) {
            ArrayList<String> granted = new ArrayList<String>(Arrays.asList(this.requiredPermissions));
            this.vehiclePermissionsResultCallback.onRidePermissionResult(granted);
            return;
        }

        // The answer arrives later in the activity's onRequestPermissionsResult with this request
        // code, and the activity must forward it here.
        ActivityCompat.requestPermissions(this.activity, toGrant.toArray(new String[toGrant.size()]), requestCode);

    }

    /**
     * Keeps only entries marked granted in grantResults, which the system aligns index by index
     * with permissions. The list covers only the permissions passed in, so ones held before the
     * request are not included, and an empty result such as a cancelled request yields an empty
     * list.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> allowedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                allowedPermissions.add(permissions[i]);
            }
        }
        this.vehiclePermissionsResultCallback.onRidePermissionResult(allowedPermissions);
    }

    public static class Builder {
        private List<String> requiredPermissions;
        private int mRequestCode;
        private Activity mActivity;
        private VehiclePermissionsResultCallback mRidePermissionResultCallback;

        public Builder setActivity(Activity activity) {
            mActivity = activity;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.mRequestCode = requestCode;
            return this;
        }

        public Builder setCallback(VehiclePermissionsResultCallback ridePermissionResultCallback) {
            this.mRidePermissionResultCallback = ridePermissionResultCallback;
            return this;
        }

        public Builder setPermissions(String[] permissions) {
            this.requiredPermissions = Arrays.asList(permissions);
            return this;
        }

        /**
         * A missing activity throws the checked InstantiationException, while missing permissions
         * or a request code of 0 throw InstantiationError, an unchecked error. A callback is
         * optional here, but askNRun needs one, from either setCallback or its own argument.
         */
        public VehiclePermissions build() throws InstantiationException {
            if (this.mActivity == null) {
                throw new InstantiationException("activity not set");
            }

            if (this.requiredPermissions == null) {
                throw new InstantiationError("requiredPermission not set");
            }

            if (this.mRequestCode == 0) {
                throw new InstantiationError("requestCode not set");
            }

            VehiclePermissions vehiclePermissions = new VehiclePermissions(mActivity, requiredPermissions.toArray(new String[requiredPermissions.size()]), mRequestCode);
            vehiclePermissions.vehiclePermissionsResultCallback = this.mRidePermissionResultCallback;
            return vehiclePermissions;
        }
    }

    public interface VehiclePermissionsResultCallback {
        void onRidePermissionResult(ArrayList<String> allowedPermissions);
    }
}
