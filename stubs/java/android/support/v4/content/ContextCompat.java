// Stand-in for the support library's ContextCompat, which the zxing-android-embedded 3.6.0 AAR
// calls (CaptureManager checks the camera permission with it) while this androidx build has no
// support library: a device build's Jetifier maps that name to androidx's ContextCompat, and this
// class inherits its static methods.
package android.support.v4.content;

public class ContextCompat extends androidx.core.content.ContextCompat {
    protected ContextCompat() {
    }
}
