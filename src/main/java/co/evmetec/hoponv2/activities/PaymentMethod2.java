package co.evmetec.hoponv2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponui.DividerItemDecoration;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.PaymentMethodAdapter2;
import co.evmetec.hoponv2.adapters.RecyclerItemTouchHelper;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import co.evmetec.hoponv2.viewmodel.LoginViewModel;
import co.evmetec.hoponv2.viewmodel.PaymentMethodListViewModel;
import co.evmetec.network2.v2.RestClientV2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.Comparator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the user's payment methods and lets the user add a new one,
 * set the default one or remove one by swiping.
 */
public class PaymentMethod2 extends AppCompatActivity implements PaymentMethodAdapter2.OnPaymentMethodListener,
                                                                    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private PaymentMethodAdapter2 paymentMethodAdapter;
    private View noItemView;
    private RecyclerView recyclerView;
    private ImageView titleImage;
    private Call<ResponseBody> removeCreditCardCall;
    private Call<ResponseBody> setDefaultCardCall;

    private static final String HO_DIALOG_ERROR = "dialogError";
    private static final String TAG_PAYMENT_METHOD = "paymentMethod";

    /**
     * Manage all things related with the activity lifecycle
     *
     * @param savedInstanceState - used when activity is re-initialized after being recently shut down
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        paymentMethodAdapter = new PaymentMethodAdapter2(this);

        // Open the screen for adding a new payment method
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent getPaymentMethodIntent = new Intent(getBaseContext(), AddPaymentMethod2.class);
                startActivity(getPaymentMethodIntent);
            }
        });

        // Set up the list of payment methods, with swipe to the left for removal
        recyclerView = findViewById(R.id.payment_method_items);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.payment_divider, null);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
                divider,
                true,
                true
        );
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(paymentMethodAdapter);
        // Zero drag flags turn off reordering, so only a swipe to the left is handled.
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);
        noItemView = findViewById(R.id.payment_method_no_items);
        titleImage = findViewById(R.id.payment_method2_big_image);
        PaymentMethodListViewModel paymentMethodListViewModel = ViewModelProviders.of(this).get(PaymentMethodListViewModel.class);
        subscribeUi(paymentMethodListViewModel);
        subscribeToLogin();
    }

    /**
     * Watch for logout user events and finish this
     */
    private void subscribeToLogin() {
        LoginViewModel loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginViewModel.getShouldLogin().observe(this, shouldLogin -> {
            // The LiveData value may be null, so it is checked before unboxing. A false value
            // keeps the screen open.
            if (shouldLogin != null && shouldLogin) {
                finish();
            }
        });
    }

    /**
     * Watch for changes in the list of available payment methods and set this
     * list into the adapter.
     *
     * @param paymentMethodListViewModel - view model for the list of payment methods entities
     */
    private void subscribeUi(PaymentMethodListViewModel paymentMethodListViewModel) {

        // Observe payment method data, newest (highest id) first
        paymentMethodListViewModel.getPaymentMethods().observe(this, paymentMethods -> {
            if (paymentMethodAdapter != null) {
                if (paymentMethods != null) {
                    Collections.sort(paymentMethods, new Comparator<PaymentMethodEntity>() {
                        @Override
                        public int compare(PaymentMethodEntity paymentMethodEntity, PaymentMethodEntity t1) {
                            // Sorts newest first by descending id, so ids 3, 7, 5 are shown as 7,
                            // 5, 3.
                            return t1.getId() > paymentMethodEntity.getId() ? 1 : -1;
                        }
                    });
                }
                paymentMethodAdapter.setPaymentMethods(paymentMethods);
                // Picks the empty or filled layout from what the adapter now holds, so a null list
                // is still passed to the adapter and then judged by its count.
                setHaveCards(paymentMethodAdapter.getItemCount() > 0);
            }
        });
    }

    /**
     * Remove the payment method on long click events
     *
     * @param paymentMethod - payment method to be removed
     */
    @Override
    public void onPaymentMethodLongClicked(PaymentMethodEntity paymentMethod) {
        // A long click deletes right away, without the confirmation dialog that a swipe shows.
        removeCreditCard(paymentMethod);
    }

    @Override
    public void onPaymentMethodClicked(PaymentMethodEntity paymentMethod) {
    }

    @Override
    public void onDefaultClicked(PaymentMethodEntity paymentMethod) {
        setDefaultCard(paymentMethod);
    }

    /**
     * Make sure to change the default credit card in the local database
     * and that EvmeTec is updated with the new change.
     *
     * @param paymentMethod - payment method to be set as default
     */
    private void setDefaultCard(PaymentMethodEntity paymentMethod) {
        ((EvmeTecApp) getApplication()).getRepository().updateDefaultPaymentMethod(paymentMethod);
        setDefaultCardCall = null;


        try {
            RestClientV2 restClient = RestClientV2.getClient(getBaseContext());
            setDefaultCardCall = restClient.api.setPaymentMethod(paymentMethod.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
            HOCrashManager.getInstance().logException(ex);
        }

        // If the client or call could not be built, the local default stays changed and nothing is
        // sent.
        if (setDefaultCardCall == null) return;
        // Both callbacks refresh from the server, so the local list is reconciled whatever the
        // outcome. Retrofit delivers error status codes to onResponse, not to onFailure.
        setDefaultCardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                ((EvmeTecApp) getApplication()).getRepository().refreshPaymentMethods();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                ((EvmeTecApp) getApplication()).getRepository().refreshPaymentMethods();
            }
        });

    }
    /**
     * Remove the credit card at EvmeTec and refresh the local list of payment methods
     *
     * @param paymentMethod - payment method to be removed
     */
    private void removeCreditCard(PaymentMethodEntity paymentMethod) {
        removeCreditCardCall = null;
        try {
            RestClientV2 restClient = RestClientV2.getClient(getBaseContext());
            removeCreditCardCall = restClient.api.deletePaymentMethod(paymentMethod.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
            HOCrashManager.getInstance().logException(ex);
        }

        // Nothing is sent if building the call threw. The swipe path has already removed the row
        // from the adapter by then.
        if (removeCreditCardCall == null) return;
        removeCreditCardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                ((EvmeTecApp) getApplication()).getRepository().refreshPaymentMethods();
            }


            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                ((EvmeTecApp) getApplication()).getRepository().refreshPaymentMethods();
            }
        });

    }

    /**
     * Handle case when user has payment methods to show images and when user
     * does not have payment methods.
     *
     * @param has - true when user has at least one payment method
     */
    private void setHaveCards(boolean has) {
        if (has) {
            // The list and the empty-state view are always toggled together, so exactly one of
            // them is visible.
            recyclerView.setVisibility(View.VISIBLE);
            noItemView.setVisibility(View.GONE);
            titleImage.setImageResource(R.drawable.account_big);
        } else {
            recyclerView.setVisibility(View.GONE);
            noItemView.setVisibility(View.VISIBLE);
            titleImage.setImageResource(R.drawable.ic_no_payment_method);
        }
    }

    /**
     * When swiping any item on the list of payment methods, ask the user through
     * an alert dialog whether to remove it, and remove it on confirmation.
     *
     * @param viewHolder - view holder of a payment method item (row)
     * @param direction  - left for payment removal direction
     * @param position   - item position in the list
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof PaymentMethodAdapter2.ViewHolder) {
            // The position is read when the swipe happens to pick the card being removed.
            int pos = viewHolder.getAdapterPosition();
            PaymentMethodEntity paymentMethodEntity = paymentMethodAdapter.getItemAtPosition(pos);

            String alertTitle = getString(R.string.payment_methods2_remove_payment_alert_title);
            // The card's public identifier is shown in the message so the user can tell which card
            // is being removed.
            String alertMessage = getString(R.string.payment_methods2_remove_payment_alert_message_format, paymentMethodEntity.getPublicIdentifier());

            new AlertDialog.Builder(this)
                    .setTitle(alertTitle.toUpperCase())
                    .setMessage(alertMessage)
                    .setPositiveButton(R.string.payment_methods2_remove_payment_alert_positive_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The row is dropped from the adapter right away, before the server
                            // has answered the delete.
                            for (int j = 0; j < paymentMethodAdapter.getItemCount(); j++) {
                                if (paymentMethodAdapter.getItemAtPosition(j).getId() == paymentMethodEntity.getId()) {
                                    paymentMethodAdapter.removeItemAt(j);
                                    break;
                                }
                            }
                            removeCreditCard(paymentMethodEntity);
                        }
                    })
                    .setNegativeButton(R.string.payment_methods2_remove_payment_alert_negative_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On cancel, the swiped row is left slid out of view. A full rebind
                            // draws it back in place.
                            paymentMethodAdapter.notifyDataSetChanged();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            paymentMethodAdapter.notifyDataSetChanged();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
