/*
 * Text view whose font comes from the ftv_type_face attribute, read as an asset path and loaded
 * through FontCache so views naming the same file share one Typeface.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FaceTextView extends AppCompatTextView {
    public FaceTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public FaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FaceTextView, defStyle, 0);

        String typeFaceStr = a.getString(R.styleable.FaceTextView_ftv_type_face);

        a.recycle();
        // Without the attribute the view keeps the typeface set by its style or theme.
        if (typeFaceStr != null)
            setTypeface(FontCache.getTypeFace(typeFaceStr, getContext()));
    }
}
