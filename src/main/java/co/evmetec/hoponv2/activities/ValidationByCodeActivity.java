/*
 * Shows the string passed under the "code" extra as an image. LoadAztecBitmapTask turns the string
 * into a bitmap on the shared AsyncTask thread pool, and the result is set on the receipt image
 * view when the task completes.
 */
package co.evmetec.hoponv2.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.barcodescanner.LoadAztecBitmapTask;
import co.evmetec.hoponv2.R;

public class ValidationByCodeActivity extends AppCompatActivity {

    private static final String EXTRA_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_by_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra yields null, which is passed to the task as is.
        String code = getIntent().getStringExtra(EXTRA_CODE);

        final ImageView qrImage = findViewById(R.id.receipt_qr_image);
        new LoadAztecBitmapTask(){
            // onPostExecute runs on the main thread, so the image view can be updated here
            // directly.
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                qrImage.setImageBitmap( bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
    }
}
