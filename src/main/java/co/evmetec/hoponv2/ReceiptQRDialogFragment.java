/*
 * Shows a receipt QR code bitmap in a full-screen, untitled dialog with a close button. The bitmap
 * is not passed in arguments; it is pulled from the host activity through ReceiptListener when the
 * view is built, so the host must implement that interface and have the bitmap ready before the
 * dialog is shown.
 */
package co.evmetec.hoponv2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ReceiptQRDialogFragment extends DialogFragment {

    private ImageView receiptView;
    private ReceiptListener receiptListener;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the ImageView is not held after the view is destroyed while
        // the fragment itself lives on.
        this.receiptView = null;
    }

    public ReceiptQRDialogFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ReceiptListener; otherwise this cast throws ClassCastException
        // at attach time.
        this.receiptListener = (ReceiptListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.receiptListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HoDialogFS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.receipt_qr, container, false);
        view.findViewById(R.id.receipt_qr_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        this.receiptView = view.findViewById(R.id.receipt_qr_image);
        // A null bitmap leaves the image view empty; the getter is called twice, so it must return
        // the same bitmap both times.
        if (this.receiptListener.getReceiptBitmap() != null) {
            this.receiptView.setImageBitmap(this.receiptListener.getReceiptBitmap());
        }

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public interface ReceiptListener {
        Bitmap getReceiptBitmap();
    }
}
