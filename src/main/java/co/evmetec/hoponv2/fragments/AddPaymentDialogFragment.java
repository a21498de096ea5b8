package co.evmetec.hoponv2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.evmetec.hoponv2.R;

/**
 * Tells the user that a (default) payment method is needed and offers to add one. The positive
 * button calls DialogListener.onAddPaymentMethod on the host, which opens the add payment method
 * screen; the negative button only closes the dialog.
 */
public class AddPaymentDialogFragment extends DialogFragment implements View.OnClickListener {

    private DialogListener dialogListener;

    public AddPaymentDialogFragment() {
    }

    /**
     * A parent fragment that implements DialogListener (dialog shown on its child fragment
     * manager) wins over the host activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof DialogListener) {
            dialogListener = (DialogListener) getParentFragment();
        } else if (context instanceof DialogListener) {
            dialogListener = (DialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dialogListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.HoDialogV2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_payment_dialog, container, false);
        view.findViewById(R.id.add_payment_dialog_positive).setOnClickListener(this);
        view.findViewById(R.id.add_payment_dialog_negative).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_payment_dialog_positive && dialogListener != null) {
            dialogListener.onAddPaymentMethod();
        }
        dismiss();
    }

    public interface DialogListener {
        void onAddPaymentMethod();
    }
}
