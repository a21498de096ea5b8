/*
 * Loads asset typefaces by file name and keeps them in a static map for reuse.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeFace(String fileName, Context context) {
        Typeface typeface = fontCache.get(fileName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            } catch (Exception e) {
                // A failed load returns null and is not stored, so the next call tries the asset
                // again.
                return null;
            }
            fontCache.put(fileName, typeface);
        }
        return typeface;
    }
}
