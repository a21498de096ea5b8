// Stand-in for the support library's FragmentActivity, which the zxing-android-embedded 3.6.0 AAR
// names (IntentIntegrator.forSupportFragment) while this androidx build has no support library: a
// device build's Jetifier maps that name to androidx's FragmentActivity, and so does this class.
// Without it the JVM can't verify IntentIntegrator, which the ride screens use to start the scanner.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
