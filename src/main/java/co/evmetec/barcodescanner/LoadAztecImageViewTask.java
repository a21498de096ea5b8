/*
 * Renders a string as an Aztec code bitmap in the background and puts it into an ImageView. The
 * view is hidden before the work starts and shown again once the bitmap is set. The view is held
 * only weakly, so a view discarded in the meantime is skipped.
 */
package co.evmetec.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.ref.WeakReference;

public class LoadAztecImageViewTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Weak, so the running task does not keep the view or its screen alive.
     */
    private WeakReference<ImageView> imageViewWeakReference;

    public LoadAztecImageViewTask(ImageView imageView) {
        imageViewWeakReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ImageView imageView = imageViewWeakReference.get();
        if ((imageView) != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            return encodeAsBitmap(params[0]);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        ImageView imageView = imageViewWeakReference.get();
        // There is nothing to update when the view has been collected. When encoding failed the
        // bitmap is null, which clears the image while the view is still made visible.
        if (imageView == null) {
            return;
        } else {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    Bitmap encodeAsBitmap(String data) throws WriterException {
        Writer writer = new AztecWriter();
        // Requests 151 by 151 with no hints; below, each true matrix cell becomes a black pixel
        // and the rest white.
        BitMatrix matrix = writer.encode(data, BarcodeFormat.AZTEC, 151, 151);

        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++){
            for (int y = 0; y < matrix.getHeight(); y++){
                bitmap.setPixel(x, y, matrix.get(x,y) ? Color.BLACK : Color.WHITE );
            }
        }
        return bitmap;
    }
}
