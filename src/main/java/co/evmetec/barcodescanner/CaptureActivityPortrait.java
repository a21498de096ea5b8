/*
 * Shows a barcode scanner screen from the zxing_capture_alt layout, with a flash button. A
 * CaptureManager built in onCreate from the launching intent and any saved state drives decoding.
 * Each lifecycle callback is forwarded to it after the superclass call. The torchMode flag is
 * shared by the button handler and the view's torch listener, so a button press flips from the
 * last known torch state.
 */
package co.evmetec.barcodescanner;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CaptureActivityPortrait extends Activity implements View.OnClickListener{

    private CompoundBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private boolean torchMode;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zxing_capture_alt);

        barcodeScannerView = (CompoundBarcodeView)findViewById(R.id.zxing_barcode_scanner);
        // The button's selected state below is taken from this initial false.
        torchMode = false;

        capture = new CaptureManager(this, barcodeScannerView);
        // Configures the scan from the launching intent and saved state before decode() starts
        // scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        View btnFlash = findViewById(R.id.flash_button);
        btnFlash.setSelected(torchMode);
        btnFlash.setOnClickListener(this);

        // Keeps torchMode in step when the view itself turns the torch on or off, for instance
        // through the key handling reached from onKeyDown.
        barcodeScannerView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                torchMode = true;
            }

            @Override
            public void onTorchOff() {
                torchMode = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
        barcodeScannerView = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the activity's
        // default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        torchMode = !torchMode;

        // setSelected runs only on API 11 and newer; on older releases the button's look does not
        // follow the torch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            v.setSelected(torchMode);
        if (torchMode) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }
}
