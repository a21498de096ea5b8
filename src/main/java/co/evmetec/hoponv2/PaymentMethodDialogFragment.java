/*
 * Shows one saved payment method in a full-screen dialog and lets the user delete it or make it
 * the default, each through an asynchronous REST call. newInstance packs the method and a
 * single-card flag into the fragment arguments, onCreate reads them back, and onCreateView binds
 * the buttons to onClick, which dispatches by view id. A successful response notifies the host
 * activity through DialogListener and closes the dialog. The pending calls are kept in fields so
 * onDetach can cancel them and drop the listener.
 */
package co.evmetec.hoponv2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PaymentMethodV2;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodDialogFragment extends DialogFragment implements View.OnClickListener {

    private PaymentMethodV2 paymentMethodV2;
    private final static String EXTRA_BOOLEAN_SINGLE_CARD = "singleCard";
    /**
     * When true, onCreateView hides the set-default button.
     */
    private boolean mSingleCard;
    /**
     * Held so onDetach can cancel a request still in flight; null before the first click or when
     * building the call failed.
     */
    private Call<ResponseBody> removeCreditCardCall;
    private Call<ResponseBody> setDefaultCardCall;

    public PaymentMethodDialogFragment() {
    }

    /**
     * Arguments go in a Bundle rather than constructor parameters so the framework can rebuild the
     * fragment after recreation with the same payment method and flag.
     */
    public static PaymentMethodDialogFragment newInstance(PaymentMethodV2 paymentMethodV2, boolean singleCard) {
        Bundle args = new Bundle();
        args.putParcelable("paymentMethod", paymentMethodV2);
        args.putBoolean(EXTRA_BOOLEAN_SINGLE_CARD, singleCard);
        PaymentMethodDialogFragment fragment = new PaymentMethodDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made through newInstance; without arguments getArguments
        // returns null and this line throws.
        this.paymentMethodV2 = getArguments().getParcelable("paymentMethod");
        mSingleCard = getArguments().getBoolean(EXTRA_BOOLEAN_SINGLE_CARD);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HoDialogFS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_method_dialog, container, false);
        v.findViewById(R.id.payment_method_dialog_quit).setOnClickListener(this);
        v.findViewById(R.id.removeCreditCard).setOnClickListener(this);
        v.findViewById(R.id.setDefaultCard).setVisibility(View.VISIBLE);
        // With a single card the set-default button is GONE, so it takes no layout space.
        v.findViewById(R.id.setDefaultCard).setVisibility(mSingleCard ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.setDefaultCard).setOnClickListener(this);
        TextView cardIdentifier = (TextView) v.findViewById(R.id.cardIdentifier);
        // The card is shown to the user by its publicIdentifier, while the REST calls below send
        // its id.
        cardIdentifier.setText(this.paymentMethodV2.publicIdentifier);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.payment_method_dialog_quit) {
            dismiss();
        } else if (id == R.id.removeCreditCard) {
            removeCreditCard();
        } else if (id == R.id.setDefaultCard) {
            setDefaultCard();
        }
    }

    private void setDefaultCard() {
        // Cleared first so that if getting the client or creating the call throws, the field stays
        // null and the method returns without sending anything; the exception is logged to the
        // crash manager rather than rethrown.
        this.setDefaultCardCall = null;
        try {
            RestClientV2 restClientV2 = RestClientV2.getClient(getContext());
            this.setDefaultCardCall = restClientV2.api.setPaymentMethod(this.paymentMethodV2.id);
        }catch(Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        if (setDefaultCardCall == null) {
            return;
        }
        // enqueue runs the request off the main thread and delivers the callback later, possibly
        // after the user has already left the dialog.
        setDefaultCardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 2xx response notifies the host and closes the dialog; an error status or
                // a network failure leaves the dialog open with no message.
                if (response.isSuccessful()) {
                    if (dialogListener != null) {
                        dialogListener.onPaymentMethodChanged();
                    }
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Same flow as setDefaultCard but with the delete endpoint: same null guard when the call
     * cannot be built, same success handling.
     */
    private void removeCreditCard() {
        this.removeCreditCardCall = null;
        try {
            RestClientV2 restClientV2 = RestClientV2.getClient(getContext());
            this.removeCreditCardCall = restClientV2.api.deletePaymentMethod(this.paymentMethodV2.id);

        }catch(Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        if (this.removeCreditCardCall == null) {
            return;
        }

        this.removeCreditCardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (dialogListener != null) {
                        dialogListener.onPaymentMethodChanged();
                    }
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Set only when the host activity implements DialogListener, so it can be null and each use
     * checks for that.
     */
    private DialogListener dialogListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogListener) {
            this.dialogListener = (DialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled Retrofit call reports to onFailure, which does nothing, so a late reply does
        // not dismiss a detached fragment or reach the cleared listener.
        if (this.removeCreditCardCall != null) {
            this.removeCreditCardCall.cancel();
        }
        if (this.setDefaultCardCall != null) {
            this.setDefaultCardCall.cancel();
        }
        this.dialogListener = null;
    }

    /**
     * Implemented by the host activity; called after either request succeeds, just before the
     * dialog closes.
     */
    public interface DialogListener {
        void onPaymentMethodChanged();
    }
}
