// Stand-in for the support library's ActivityCompat, which the zxing-android-embedded 3.6.0 AAR
// calls (CaptureManager asks for the camera permission with it) while this androidx build has no
// support library: a device build's Jetifier maps that name to androidx's ActivityCompat, and this
// class inherits its static methods.
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
