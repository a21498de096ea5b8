package co.evmetec.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runs an action once all of its permissions are granted, asking for the missing ones first.
 * The asking is done by PermissionAskNRunV2; this class supplies the check that all permissions are
 * granted and keeps the action to run, so callers only set the activity or fragment, request code
 * and permissions. A denial leaves the action not run.
 */
public class PermissionAskNRun {
    private static final String TAG = "PermissionAskNRun";

    private final String[] requiredPermissions;
    private final Activity activity;
    private final Fragment fragment;
    private PermissionAskNRunV2 asker;
    private Runnable pending;

    private PermissionAskNRun(Activity activity, Fragment fragment, String[] requiredPermissions) {
        this.activity = activity;
        this.fragment = fragment;
        this.requiredPermissions = requiredPermissions;
    }

    /**
     * Runs runnable now if every permission is granted, else asks for them; the answer comes
     * through onRequestPermissionsResult, which runs it if they were all granted then.
     */
    public void askNRun(Runnable runnable) {
        pending = runnable;
        asker.askNRun();
    }

    /**
     * To be called from the activity's or fragment's onRequestPermissionsResult. Other request
     * codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        asker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean allGranted() {
        Context context = activity != null ? activity : fragment.getContext();
        if (context == null) {
            return false;
        }
        for (String p : requiredPermissions) {
            // From API 33 the storage read permission is never granted to this app, and picking
            // a file through the system picker needs none.
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(p) && Build.VERSION.SDK_INT >= 33) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private Activity mActivity;
        private Fragment mFragment;
        private int mRequestCode;
        private String[] mPermissions;

        public Builder setActivity(Activity activity) {
            this.mActivity = activity;
            return this;
        }

        public Builder setFragment(Fragment fragment) {
            this.mFragment = fragment;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.mRequestCode = requestCode;
            return this;
        }

        public Builder setPermissions(String[] permissions) {
            this.mPermissions = permissions;
            return this;
        }

        /**
         * Throws InstantiationException without an activity or fragment, and InstantiationError
         * without permissions or a request code (as PermissionAskNRunV2.Builder does).
         */
        public PermissionAskNRun build() throws InstantiationException {
            if (mActivity == null && mFragment == null) {
                throw new InstantiationException("activity or fragment not set");
            }
            if (mPermissions == null) {
                throw new InstantiationError("requiredPermission not set");
            }
            final PermissionAskNRun permissionAskNRun = new PermissionAskNRun(mActivity, mFragment, mPermissions);
            permissionAskNRun.asker = new PermissionAskNRunV2.Builder()
                    .setActivity(mActivity)
                    .setFragment(mFragment)
                    .setRequestCode(mRequestCode)
                    .setPermissions(mPermissions)
                    .setRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is pending when the answer is to a request made elsewhere.
                            Runnable runnable = permissionAskNRun.pending;
                            permissionAskNRun.pending = null;
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    })
                    .setInterface(new PermissionAskNRunV2.PermissionAskInterface() {
                        @Override
                        public boolean shouldRun() {
                            return permissionAskNRun.allGranted();
                        }

                        @Override
                        public void showMissingPermission() {
                            Log.v(TAG, "permissions denied");
                            permissionAskNRun.pending = null;
                        }
                    })
                    .build();
            return permissionAskNRun;
        }
    }
}
