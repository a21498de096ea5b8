/*
 * Encodes a string as an Aztec code and renders it to a black-and-white bitmap on a background
 * thread. The bitmap is handed back only as the task's result, since no onPostExecute is
 * overridden. The result is null when encoding throws a WriterException.
 */
package co.evmetec.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Dimensions;

import java.util.EnumMap;

public class LoadAztecBitmapTask extends AsyncTask<String, Void, Bitmap> {

    private static final int WIDTH = 151;
    private static final int HEIGHT = 151;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Only the first argument is encoded; calling execute with no strings fails here with
            // an index error.
            return encodeAsBitmap(params[0]);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    Bitmap encodeAsBitmap(String data) throws WriterException {
        Writer writer = new AztecWriter();

        Dimensions minMaxCharacters = new Dimensions(151, 151, 151, 151);
        EnumMap<EncodeHintType, Object> encodeHints = new EnumMap(EncodeHintType.class);
        BitMatrix matrix = writer.encode(data, BarcodeFormat.AZTEC, 151, 151, encodeHints);
        // The bitmap takes the matrix's own width and height rather than the constants. Each set
        // module becomes a black pixel and every other cell a white one.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++){
            for (int y = 0; y < matrix.getHeight(); y++){
                bitmap.setPixel(x, y, matrix.get(x,y) ? Color.BLACK : Color.WHITE );
            }
        }
        return bitmap;
    }
}
