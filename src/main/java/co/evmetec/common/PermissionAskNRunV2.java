/*
 * Asks Android for a set of runtime permissions and runs a stored Runnable once the caller's
 * check, PermissionAskInterface.shouldRun, allows it. Builder validates the settings and calls
 * either the Activity or the Fragment constructor, so exactly one of activity and fragment is
 * non-null on an instance. askNRun either runs at once or issues one permission request under
 * requestCode. The host must then forward its onRequestPermissionsResult callback here, which
 * checks shouldRun again and either runs or calls showMissingPermission.
 */
package co.evmetec.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionAskNRunV2 {

    private final String[] requiredPermissions;
    /**
     * Matched against the code passed to onRequestPermissionsResult, so results of other requests
     * are ignored.
     */
    private int requestCode;
    /**
     * Set by the builder or by askNRun(Runnable); askNRun() and the result callback call it
     * without a null check, so it must be set before either runs.
     */
    private Runnable runnable;
    private Activity activity;
    private Fragment fragment;
    private PermissionAskInterface mPermissionAskInterface;

    private PermissionAskNRunV2(Activity activity, String[] requiredPermissions, int requestCode, PermissionAskInterface permissionAskInterface) {
        this.requiredPermissions = requiredPermissions;
        this.requestCode = requestCode;
        this.activity = activity;
        this.mPermissionAskInterface = permissionAskInterface;
    }

    private PermissionAskNRunV2(Fragment fragment, String[] requiredPermissions, int requestCode, PermissionAskInterface permissionAskInterface) {
        this.requiredPermissions = requiredPermissions;
        this.requestCode = requestCode;
        this.fragment = fragment;
        this.mPermissionAskInterface = permissionAskInterface;
    }

    /**
     * Replaces the stored runnable, so a later matching result callback runs this one.
     */
    public void askNRun(Runnable runnable) {
        this.runnable = runnable;
        askNRun();
    }

    public void askNRun() {
        // The gate is shouldRun, not the permission checks below; if shouldRun is false while
        // every permission is already granted, both lists stay empty and nothing is requested or
        // shown.
        if (mPermissionAskInterface.shouldRun()) {
            runnable.run();
        } else {
            List<String> missingPermission = new ArrayList<>();
            List<String> permissionToShow = new ArrayList<>();
            // Ungranted permissions are split: those for which the platform advises showing a
            // rationale go to permissionToShow, and the rest go to missingPermission.
            for (String p : requiredPermissions) {
                // A fragment host must be attached here, since its context is used for the
                // permission check.
                Context context = activity != null ? activity.getBaseContext() : fragment.getContext();
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    if (activity != null) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                            permissionToShow.add(p);
                        } else {
                            missingPermission.add(p);
                        }
                    } else {
                        if (fragment.shouldShowRequestPermissionRationale(p)) {
                            permissionToShow.add(p);
                        } else {
                            missingPermission.add(p);
                        }
                    }
                }
            }
            // Only one batch is requested per call. For example, with CAMERA never asked and
            // LOCATION denied once, only CAMERA is requested now, and LOCATION waits until a later
            // call finds no other missing permission.
            if (missingPermission.size() > 0) {
                if (activity != null)
                    ActivityCompat.requestPermissions(activity, missingPermission.toArray(new String[missingPermission.size()]), requestCode);
                else
                    fragment.requestPermissions(missingPermission.toArray(new String[missingPermission.size()]), requestCode);
            } else if (permissionToShow.size() > 0) {
                if (activity != null)
                    ActivityCompat.requestPermissions(activity, permissionToShow.toArray(new String[permissionToShow.size()]), requestCode);
                else
                    fragment.requestPermissions(permissionToShow.toArray(new String[permissionToShow.size()]), requestCode);
            }
        }
    }

    /**
     * The permission and grantResults arrays are ignored; the outcome is decided only by calling
     * shouldRun again after the dialog.
     */
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        if (this.requestCode == requestCode) {
            if (mPermissionAskInterface.shouldRun()) {
                runnable.run();
            } else {
                mPermissionAskInterface.showMissingPermission();
            }
        }

    }

    /**
     * shouldRun decides whether the runnable may run; showMissingPermission is called when
     * shouldRun still returns false after a matching permission result.
     */
    public interface PermissionAskInterface {
        boolean shouldRun();

        void showMissingPermission();
    }


    public static class Builder {
        private Activity mActivity;
        private Fragment mFragment;
        private int mRequestCode;
        private Runnable mRunnable;
        private List<String> requiredPermissions;
        PermissionAskInterface mPermissionAskInterface;

        public Builder setActivity(Activity activity) {
            this.mActivity = activity;
            return this;
        }

        public Builder setFragment(Fragment fragment) {
            this.mFragment = fragment;
            return this;
        }

        public Builder setRequestCode(int mRequestCode) {
            this.mRequestCode = mRequestCode;
            return this;
        }

        public Builder setRunnable(Runnable mRunnable) {
            this.mRunnable = mRunnable;
            return this;
        }

        /**
         * Arrays.asList returns a view backed by the caller's array, so edits to that array before
         * build are seen; build then copies it with toArray.
         */
        public Builder setPermissions(String[] requiredPermissions) {
            this.requiredPermissions = Arrays.asList(requiredPermissions);
            return this;
        }

        public Builder setInterface(PermissionAskInterface permissionAskInterface) {
            this.mPermissionAskInterface = permissionAskInterface;
            return this;
        }

        /**
         * Throws the checked InstantiationException only when neither host is set. Missing
         * permissions or a request code of 0 throw InstantiationError, an unchecked Error, which a
         * catch of the exception alone does not catch. 0 is rejected because it is the field's
         * default and means the code was never set.
         */
        public PermissionAskNRunV2 build() throws InstantiationException {
            if (mActivity == null && mFragment == null) {
                throw new InstantiationException("activity or fragment not set");
            }

            if (requiredPermissions == null) {
                throw new InstantiationError("requiredPermission not set");
            }
            if (mRequestCode == 0) {
                throw new InstantiationError("requestCode not set");
            }
            PermissionAskNRunV2 permissionAskNRunV2;
            // If both hosts were set, the activity is used and the fragment is dropped.
            if (mActivity != null) {
                permissionAskNRunV2 = new PermissionAskNRunV2(mActivity, requiredPermissions.toArray(new String[requiredPermissions.size()]),
                        mRequestCode, mPermissionAskInterface);
            } else {
                permissionAskNRunV2 = new PermissionAskNRunV2(mFragment, requiredPermissions.toArray(new String[requiredPermissions.size()]),
                        mRequestCode, mPermissionAskInterface);
            }
            // The runnable may still be null here; it can be supplied later through
            // askNRun(Runnable).
            permissionAskNRunV2.runnable = mRunnable;
            return permissionAskNRunV2;
        }

    }
}
