/*
 * Shows one store ticket plan with its title, price and plan-type detail, draws the plan's zones
 * on a Google map, and lets the user buy the plan. onCreate reads the "singleProfileTicket" intent
 * extra, fills the views through VHolder and registers click handling; onMapReady later draws the
 * plan's polygons once the map fragment delivers its map. Tapping the purchase container opens a
 * confirmation dialog, and its positive button starts the network purchase. The expand button
 * switches the layout between a full-screen map and the normal details view.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.fragments.SingleProfileTicket;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.requests.StoreBuyRequest;
import co.evmetec.network2.v2.responses.StoreBuyResponseBody;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click, map-ready and dialog listener, so every callback arrives on this instance
 * and reads the shared singleProfileTicket.
 */
public class StoreDetails extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, HODialogV2.HoDialogListener {

    private static final String TAG = "StoreDetails";
    private static final String CHOOSE_VEHICLE_TAG = "chooseVehicle";
    private static final String DIALOG_ASK_PURCHASE = "askPurchase";
    /**
     * Set only in onMapReady, so it is null until the map fragment finishes loading.
     */
    private GoogleMap mMap;
    private CarV2 car;
    /**
     * False means the details are visible; toggleMapSize reads it before flipping it.
     */
    private boolean mapExpended;
    /**
     * Read from the intent in onCreate; the dialog text, purchase request and map polygons all
     * depend on it being present.
     */
    private SingleProfileTicket singleProfileTicket;

    private VHolder vHolder;

    @Override
    public void onClick(View v) {
        // Routes by view id because this one listener serves both the map expand button and the
        // purchase container.
        int id = v.getId();
        if (id == R.id.mapExpend) {
            toggleMapSize();
        } else if (id == R.id.purchase_contract_button_container) {
            askPurchase();
        }
    }


    /**
     * Only asks for confirmation; the purchase itself starts in onHODialogButtonClicked when this
     * dialog's tag comes back with the positive button.
     */
    private void askPurchase() {
        String question = getString(R.string.store_dialog_message_purchase_ticket_format, singleProfileTicket.storePlanV2.name);
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.store_dialog_title_purchase_ticket)
                .setMessage(question)
                .setPositiveButton(R.string.store_dialog_positive_button_purchase_ticket)
                .setNegativeButton(R.string.store_dialog_negative_button_purchase_ticket)
                .show(this.getSupportFragmentManager(), DIALOG_ASK_PURCHASE);
    }

    /**
     * Builds the request from the profile's ticketPriceID and sends it asynchronously with
     * Retrofit, so the callbacks run after this method returns.
     */
    private void purchaseRequest() {
        StoreBuyRequest request = new StoreBuyRequest(singleProfileTicket.ticketProfile.ticketPriceID);
        Call<StoreBuyResponseBody> call = null;

        try {
            // Any exception while building the client or call is logged to the crash manager, and
            // call stays null.
            call = RestClientV2.getClient(getBaseContext()).api.buyStorePlan(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            HOCrashManager.getInstance().logException(ex);
        }
        // With no call, the method returns before the progress view is shown.
        if (call == null) {
            return;
        }

        vHolder.progress.setVisibility(View.VISIBLE);

        call.enqueue(new Callback<StoreBuyResponseBody>() {

            @Override
            public void onResponse(Call<StoreBuyResponseBody> call, Response<StoreBuyResponseBody> response) {
                // Hidden first, so it is cleared for every HTTP response, including error codes
                // that are otherwise ignored.
                vHolder.progress.setVisibility(View.INVISIBLE);

                if (response.isSuccessful()) {
                    // Result code 183 is reported to the calling screen, but the activity stays
                    // open and shows a toast with the plan name.
                    StoreDetails.this.setResult(183);
                    Toast.makeText(getBaseContext(), getString(R.string.receipt_details_plan_purchased_format, singleProfileTicket.storePlanV2.name), Toast.LENGTH_LONG).show();

                } else if (response.code() == 403 || response.code() == 401) { // Check if the token is valid;
                    // A 401 or 403 reply returns the deauthentication result and closes the screen
                    // so the caller can handle the expired session.
                    setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                    StoreDetails.this.finish();
                }

            }

            @Override
            public void onFailure(Call<StoreBuyResponseBody> call, Throwable t) {
                // Network failures are only logged; nothing else on screen changes.
                Log.v(StoreDetails.TAG, "onFailure");
            }
        });
    }

    /**
     * The first call, with mapExpended false, hides the header, services and purchase container so
     * the map fills the screen and swaps the icon to collapse; the next call restores them.
     */
    private void toggleMapSize() {
        if (mapExpended) {
            vHolder.storeHeader.setVisibility(View.VISIBLE);
            vHolder.services.setVisibility(View.VISIBLE);
            vHolder.purchaseContainer.setVisibility(View.VISIBLE);

            vHolder.mapExpend.setBackgroundResource(R.drawable.ic_expand);
        } else {
            vHolder.storeHeader.setVisibility(View.GONE);
            vHolder.services.setVisibility(View.GONE);
            vHolder.purchaseContainer.setVisibility(View.GONE);

            vHolder.mapExpend.setBackgroundResource(R.drawable.ic_colapse);
        }

        // Flipped after the views change, so each branch acts on the state from before the tap.
        mapExpended = !mapExpended;
    }

    @Override
    public void onHODialogButtonClicked(@Nullable String tag, int buttonClicked) {
        // Button value 1 is taken as the positive choice, and the tag check keeps other dialogs
        // from triggering a purchase.
        if (tag.equals(DIALOG_ASK_PURCHASE) && buttonClicked == 1) {
            purchaseRequest();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously and calls onMapReady on this activity later.
        mapFragment.getMapAsync(this);

        mapExpended = false;

        vHolder = new VHolder(this);

        vHolder.mapExpend.setOnClickListener(this);

        // The views below and every later callback depend on this extra.
        singleProfileTicket = getIntent().getParcelableExtra("singleProfileTicket");

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vHolder.planTitle.setText(singleProfileTicket.storePlanV2.name);
        // The price is stored in cents and shown in German currency format, e.g. 1999 becomes
        // 19.99 and displays as "19,99 €".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        String priceRepresentation = format.format((float) singleProfileTicket.ticketProfile.profilePrice / 100);
        vHolder.purchase.setText(priceRepresentation);

        // set money amount or valid-until time, depending on the ticket type
        if ("punch_based".equals(singleProfileTicket.storePlanV2.ticketType)) {
            // For punch-based plans, the extra field shows the plan's money amount as a raw
            // number.
            vHolder.planExtra.setText(String.valueOf(singleProfileTicket.storePlanV2.moneyAmount));
        } else if ("time_based".equals(singleProfileTicket.storePlanV2.ticketType) && singleProfileTicket.storePlanV2.validUntil != null) {
            // For time-based plans, only the time of validUntil is shown, in the locale's short
            // style.
            String date = singleProfileTicket.storePlanV2.validUntil.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));
            vHolder.planExtra.setText(date);
        } else {
            // Any other type, or a time-based plan without validUntil, clears the field.
            vHolder.planExtra.setText(null);
        }

        // Registered last, after the views are filled, so a purchase can't be started before the
        // plan data is shown.
        findViewById(R.id.purchase_contract_button_container).setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without a plan there are no polygons, so the map stays empty at its default position.
        if (singleProfileTicket.storePlanV2 == null) {
            return;
        }

        // Each string is an encoded polyline that PolyUtil decodes into points, and each one is
        // drawn with the same stroke and fill colors.
        for (String polString : singleProfileTicket.storePlanV2.polygons) {
            List<LatLng> pol = PolyUtil.decode(polString);
            int strokeColor = ResourcesCompat.getColor(getResources(), R.color.polygon_stroke_color, null);
            int fillColor = ResourcesCompat.getColor(getResources(), R.color.polygon_fill_color, null);


            mMap.addPolygon(new PolygonOptions().strokeWidth(2.0f).fillColor(fillColor).strokeColor(strokeColor).addAll(pol));
            // The camera moves once per polygon, so it ends centered on the first point of the
            // last polygon at zoom 8.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(pol.get(0)).zoom(8.0f).build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(update);
        }
    }

    @Nullable
    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        // This screen's dialogs show no list, so no adapter is supplied.
        return null;
    }

    /**
     * Looks up all views once from the inflated layout; it must be built after setContentView, or
     * every lookup returns null.
     */
    private static class VHolder {
        private final TextView planTitle;
        private final TextView planSubtitle;
        private final TextView planExtra;
        private final ImageView ticketIcon;
        private TextView purchase;
        private View progress;
        private View mapExpend;
        private View storeHeader;
        private View services;
        private View purchaseContainer;

        public VHolder(@NonNull Activity activity) {
            planTitle = activity.findViewById(R.id.plan_title);
            planSubtitle = activity.findViewById(R.id.plan_description);
            planExtra = activity.findViewById(R.id.plan_extra);
            ticketIcon = activity.findViewById(R.id.ticket_icon);
            purchase = activity.findViewById(R.id.purchase_contract_button_container_value);
            progress = activity.findViewById(R.id.storeDetailsProgress);
            mapExpend = activity.findViewById(R.id.mapExpend);
            storeHeader = activity.findViewById(R.id.store_header);
            services = activity.findViewById(R.id.services);
            purchaseContainer = activity.findViewById(R.id.purchase_contract_button_container);
        }
    }
}
