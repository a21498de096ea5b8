/*
 * Shows a purchase summary built from intent extras: the list of tickets, the total ticket count
 * and the total price. The layout depends on whether one ticket or several were bought, and the
 * tickets appear in a RecyclerView with dividers. Pressing the start-ride button returns
 * RESULT_OK. Up navigation finishes without setting a result, so the caller receives the default
 * cancelled result.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponui.DividerItemDecoration;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.PurchaseConfirmationAdapter;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import java.util.List;

public class PurchaseConfirmation extends AppCompatActivity implements View.OnClickListener {

    LinearLayout startRide;
    private RecyclerView recyclerView;
    List<ValidationResponseBodyV2.Tickets> ticketsList;
    private PurchaseConfirmationAdapter purchaseConfirmationAdapter;
    String rideTypeFerry;
    String totalPriceText;
    String totalPrice;
    String totalTicketsAmount;
    TextView titlePrice;
    TextView startRideText;
    TextView ticketTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras are required, because ticketsList is read when the layout is chosen.
        if (getIntent().getExtras() != null) {
            ticketsList = getIntent().getParcelableArrayListExtra("ticketsList");
            totalPrice = getIntent().getExtras().getString("totalPrice");
            totalPriceText = getIntent().getExtras().getString("totalPriceText");
            // A missing totalAmount reads as 0. It is kept as text and parsed back for the plural
            // quantity. For example, 3 selects the plural form for 3 and shows "3".
            totalTicketsAmount = Integer.toString(getIntent().getExtras().getInt("totalAmount"));
            rideTypeFerry = getIntent().getExtras().getString("rideType");
        }


        setTitle(R.string.purchase_summary);
        // Exactly one ticket selects the single layout. Any other count selects the multi layout.
        setContentView(ticketsList.size() == 1 ? R.layout.activity_purchase_confirmation_single_ferry : R.layout.activity_purchase_confirmation_multi_ferry);

        ticketTitle = findViewById(R.id.ticket_title);
        ticketTitle.setText(getResources().getQuantityString(R.plurals.purchase_confirmation_tickets_amount, Integer.parseInt(totalTicketsAmount), totalTicketsAmount));
        titlePrice = findViewById(R.id.title_price);
        startRideText = findViewById(R.id.start_ride_text);
        // A null or "0" price shows the start-ride label and leaves the title price untouched. Any
        // other value shows the pay label with totalPriceText, which must then be non-null,
        // uppercased.
        if (totalPrice == null || "0".equals(totalPrice)) {
            startRideText.setText(getString(R.string.purchase_confirmation_start_ride).toUpperCase());
        } else {
            startRideText.setText(getString(R.string.pay_and_price_format, totalPriceText ).toUpperCase());
            titlePrice.setText(totalPriceText.toUpperCase());
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startRide = findViewById(R.id.start_ride);
        startRide.setOnClickListener(this);

        //recycler
        recyclerView = findViewById(R.id.purchase_confirmation_items);
        purchaseConfirmationAdapter = new PurchaseConfirmationAdapter(this, ticketsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));

        final Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.payment_divider, null);
        recyclerView.addItemDecoration(new DividerItemDecoration(divider, true, true));
        recyclerView.setAdapter(purchaseConfirmationAdapter);
    }

    @Override
    public void onClick(View v) {
        // An empty intent with RESULT_OK is returned. Only the start-ride view has this listener.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes without calling setResult.
        finish();
        return true;
    }

}
