/*
 * Shows a ride's boarding passes one at a time. onCreate gathers them from the starting intent or
 * the validation receipt cache, sorts them, lets onValidationsReady prepare any picker and hands
 * the first one to showValidation. showValidation fills each row, hides rows whose value is
 * missing, starts the Aztec code and image loads, and restarts the validity countdown. The
 * countdown is the shared handler and tick runnable: they call updateValidity every ten seconds
 * while the shown pass has a future validity time, stop in onPause and restart in onResume.
 * Picking another pass through the list dialog goes back through showValidation, which records it
 * in selected.
 */
package co.evmetec.hoponv2.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.barcodescanner.LoadAztecImageViewTask;
import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.OverlayProfileRecyclerAdapter;
import co.evmetec.hoponv2.adapters.ReceiptMetaAdapter;
import co.evmetec.hoponv2.adapters.ValidationListener;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * Boarding pass of a validated ride (boarding pass version 1). It shows the validations given in
 * "parcelableArrayValidations", or, when the starter gave none, the receipt cached under
 * "validationSaveKey". One pass is shown at a time, personal passes first: ticket, holder, agency,
 * route, stops, times, charge, the receipt's meta rows and its Aztec code, with the time left
 * counting down until it expires. With several passes, "all passes" lists them to pick another.
 */
public class BoardingPass extends AppCompatActivity implements ValidationListener,
        HODialogV2.HoDialogListener, View.OnClickListener {

    /**
     * Fragment tag of the pass list dialog; showAllPasses uses it to avoid opening a second copy,
     * and getAdapterForDialog uses it to answer only that dialog.
     */
    private static final String DIALOG_ALL_PASSES = "dialogAllPasses";
    /**
     * Ten seconds between countdown refreshes, so the time left on screen can lag by up to that
     * much.
     */
    private static final long TICK_MS = 10000;

    /**
     * Non-null passes in display order after sorting; the list dialog's adapter is filled from
     * this same list.
     */
    protected ArrayList<ValidationV2> validations;
    /**
     * Pass on screen; null until showValidation first runs, and it stays null when there are no
     * passes, in which case updateValidity does nothing and returns false.
     */
    protected ValidationV2 selected;
    protected VHolder vHolder;
    private OverlayProfileRecyclerAdapter overlayAdapter;
    /**
     * Code image load of the shown pass, kept so that switching passes can cancel the previous
     * pass's load; cancel(false) does not interrupt work already running.
     */
    private LoadAztecImageViewTask codeTask;
    /**
     * Bound to the main looper, so tick updates the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself, so each extra post would start a second countdown; every place that posts it
     * first removes any queued copy, except the tick itself, which is no longer queued when it
     * runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Keeps counting only while the shown pass is still valid.
            if (updateValidity()) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Layout passed to setContentView; a layout returned here must hold the view ids VHolder looks
     * up, because only allPasses is null-checked before use.
     */
    protected int getLayoutId() {
        return R.layout.activity_boarding_pass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screens_boarding_pass_title);
        // Built after setContentView, since VHolder finds its views in the layout just set.
        vHolder = new VHolder(this);
        // allPasses can be null, so it is checked here and again in onValidationsReady.
        if (vHolder.allPasses != null) {
            vHolder.allPasses.setOnClickListener(this);
        }

        validations = readValidations();
        // With no usable pass the card is swapped for the empty text, and no sorting, picker or
        // countdown is set up.
        if (validations.isEmpty()) {
            vHolder.card.setVisibility(View.GONE);
            vHolder.empty.setVisibility(View.VISIBLE);
            return;
        }
        // ValidationV2 sorts passes with a passenger first.
        Collections.sort(validations);
        // Runs before showValidation, so whatever the hook builds already exists when the first
        // pass is shown.
        onValidationsReady(validations);
        showValidation(validations.get(0));
    }

    /**
     * The extra is read first; an empty one falls back to the last cached receipt, expired or not.
     */
    private ArrayList<ValidationV2> readValidations() {
        // Null when the starter passed no such extra.
        ArrayList<ValidationV2> list = getIntent().getParcelableArrayListExtra(Extras.EXTRA_PARCELABLE_ARRAY_VALIDATIONS);
        if (list == null || list.isEmpty()) {
            // The cache is read synchronously on the main thread before any view is filled.
            ValidationResponseBodyV2 receipt = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson())
                    .syncFetchFromCache(Extras.VALIDATION_SAVE_KEY, true, ValidationResponseBodyV2.class);
            if (receipt != null) {
                // getData can itself return null; the check below covers that.
                list = receipt.getData();
            }
        }
        // Copies without null entries, so sorting and display never meet a null pass; a missing
        // list gives an empty result, never null.
        ArrayList<ValidationV2> result = new ArrayList<>();
        if (list != null) {
            for (ValidationV2 validation : list) {
                if (validation != null) result.add(validation);
            }
        }
        return result;
    }

    /**
     * Called once with the sorted passes before the first is shown.
     */
    protected void onValidationsReady(ArrayList<ValidationV2> validations) {
        // A single pass needs no picker, so the button keeps the visibility the layout gives it.
        if (vHolder.allPasses != null && validations.size() > 1) {
            vHolder.allPasses.setVisibility(View.VISIBLE);
            // The count fills the format's placeholder, e.g. three passes put 3 into the label.
            vHolder.allPasses.setText(getString(R.string.screens_boarding_pass_all_format, validations.size()));
        }
    }

    protected void showValidation(ValidationV2 v) {
        // Stored first, because updateValidity and the code dialog read selected.
        selected = v;
        vHolder.ticketName.setText(v.ticketName);
        // Each row goes through setRow and most through format, so a missing value hides its row
        // rather than showing a bare label.
        setRow(vHolder.holder, holderName(v));
        setRow(vHolder.agency, v.agencyName);
        setRow(vHolder.route, format(R.string.screens_boarding_pass_route_format, v.routeName));
        setRow(vHolder.stop, format(R.string.screens_boarding_pass_stop_format, v.boardingStopName));
        setRow(vHolder.destination, format(R.string.screens_boarding_pass_destination_format, v.destinationStopZoneName));
        setRow(vHolder.travelTime, format(R.string.screens_boarding_pass_travel_time_format, formatTime(v.travelTime)));
        setRow(vHolder.validUntil, format(R.string.screens_boarding_pass_valid_until_format, formatTime(v.validityTime)));
        setRow(vHolder.vehicle, format(R.string.screens_boarding_pass_vehicle_format, v.vehicleID));
        String price = null;
        // A zero or negative charge leaves price null, which hides the price row.
        if (v.chargedAmount > 0) {
            // Amounts are in minor units: 250 shows as 2.50 in the target locale's currency.
            price = NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(getBaseContext()).getTargetLocale())
                    .format(v.chargedAmount / 100f);
        }
        setRow(vHolder.price, format(R.string.screens_boarding_pass_price_format, price));
        // A fresh adapter for each shown pass, so meta rows of two passes never mix.
        vHolder.meta.setAdapter(new ReceiptMetaAdapter(v.metaData));

        // The previous pass's load is cancelled before a new one starts or the code view is
        // hidden.
        if (codeTask != null) {
            codeTask.cancel(false);
            codeTask = null;
        }
        // Empty or missing code data hides the code view and starts no load.
        if (v.encryptedQRData != null && v.encryptedQRData.length() > 0) {
            vHolder.code.setVisibility(View.VISIBLE);
            codeTask = new LoadAztecImageViewTask(vHolder.code);
            // Runs on the shared thread pool rather than AsyncTask's serial default executor, so
            // it does not queue behind other tasks.
            codeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, v.encryptedQRData);
        } else {
            vHolder.code.setVisibility(View.GONE);
        }
        if (v.validationImageURL != null && v.validationImageURL.length() > 0) {
            vHolder.image.setVisibility(View.VISIBLE);
            // Picasso loads asynchronously and fills the view when the image arrives.
            Picasso.with(this).load(v.validationImageURL).into(vHolder.image);
        } else {
            vHolder.image.setVisibility(View.GONE);
        }

        // Drops a tick queued for the previous pass; the countdown restarts only when the new pass
        // has a validity time still in the future.
        handler.removeCallbacks(tick);
        if (updateValidity()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * Shows "valid" with the time left, or "expired" once the validity time has passed. A pass
     * without a validity time counts as valid. Returns whether the pass is still valid.
     */
    protected boolean updateValidity() {
        if (selected == null) return false;
        // isAfter compares instants, so the zone the server used for validityTime does not matter.
        boolean valid = selected.validityTime == null || selected.validityTime.isAfter(ZonedDateTime.now());
        if (selected.validityTime == null) {
            vHolder.status.setText(R.string.screens_boarding_pass_valid);
        } else if (valid) {
            vHolder.status.setText(getString(R.string.screens_boarding_pass_valid_left_format,
                    Extras.getRemaningTime(this, selected.validityTime)));
        } else {
            vHolder.status.setText(R.string.screens_boarding_pass_expired);
        }
        // Colours follow valid alone, so a pass without a validity time gets the valid colours.
        vHolder.status.setBackgroundColor(ContextCompat.getColor(this, valid ? R.color.validTicketBorder : R.color.expiredTicketBorder));
        vHolder.card.setBackgroundColor(ContextCompat.getColor(this, valid ? R.color.validTicketBackground : R.color.expiredTicketBackground));
        // A pass without a validity time never changes state and an expired one never becomes
        // valid again, so false stops the countdown in both cases.
        return valid && selected.validityTime != null;
    }

    /**
     * The passenger's profile and name, a car's plate, or the profile name alone.
     */
    private String holderName(ValidationV2 v) {
        // The plate is used only when the car and its plate are both present; otherwise a car pass
        // falls through to the profile and passenger names.
        if (ValidationV2.ENTITY_TYPE_CAR.equals(v.entityType) && v.car != null && v.car.licensePlate != null) {
            return v.car.licensePlate;
        }
        StringBuilder name = new StringBuilder(v.profileName == null ? "" : v.profileName);
        if (v.passenger != null) {
            for (String part : new String[]{v.passenger.firstName, v.passenger.lastName}) {
                if (part != null && part.length() > 0) {
                    // A space goes only between non-empty parts, e.g. profile "Adult", first name
                    // "X", last name "Y" gives "Adult X Y", and with no profile just "X Y".
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
        }
        // When every part is empty the result is null, which hides the holder row.
        return name.length() > 0 ? name.toString() : null;
    }

    private String format(int formatRes, String value) {
        // A null or empty value gives null, so setRow hides the row instead of showing the format
        // with nothing filled in.
        return value == null || value.length() == 0 ? null : getString(formatRes, value);
    }

    private static String formatTime(ZonedDateTime time) {
        if (time == null) return null;
        // Shown in the device's zone in short localized date-time style, whatever zone the time
        // arrived in.
        return time.withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
    }

    /**
     * Rows without a value are hidden.
     */
    private static void setRow(TextView row, String text) {
        row.setText(text);
        // Text is set even when null, so a hidden row keeps nothing from the previous pass.
        row.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists every pass in a dialog; picking one shows it.
     */
    protected void showAllPasses() {
        // Taps while the dialog is already showing do nothing.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_ALL_PASSES) != null) return;
        // The dialog's list comes from getAdapterForDialog, which returns the pass adapter for
        // this tag.
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.screens_boarding_pass_all_title)
                .setNegativeButton(R.string.all_action_dismiss)
                .show(getSupportFragmentManager(), DIALOG_ALL_PASSES);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.boarding_pass_all) {
            showAllPasses();
        }
    }

    @Override
    public void onValidationSelected(ValidationV2 ticketToValidate) {
        // Picks from the pass list arrive here and replace the shown pass, countdown included.
        showValidation(ticketToValidate);
    }

    @Override
    public void onValidationExtra() {
        showAllPasses();
    }

    @Override
    public void onHODialogButtonClicked(String tag, int button) {
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(@NonNull DialogFragment dialogFragment) {
        // Any other dialog gets no list.
        if (!DIALOG_ALL_PASSES.equals(dialogFragment.getTag())) return null;
        // Created once and kept, so later openings reuse the same adapter and its listener.
        if (overlayAdapter == null) {
            overlayAdapter = new OverlayProfileRecyclerAdapter();
            overlayAdapter.setProfiles(validations);
            overlayAdapter.setListener(this);
        }
        // Set on every call, since each opening, or a recreated dialog, is a new fragment.
        overlayAdapter.setDialogFragment(dialogFragment);
        return overlayAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate, showValidation has already posted tick, so removing first keeps a single
        // countdown; updateValidity also brings the time left up to date after the pause.
        if (updateValidity()) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops refreshing while the activity is out of the foreground; onResume restarts it.
        handler.removeCallbacks(tick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the views once; apart from allPasses, every field is used without a null check, so
     * each id must exist in the layout.
     */
    static class VHolder {
        final View card;
        final TextView empty;
        final TextView status;
        final TextView ticketName;
        final TextView holder;
        final TextView agency;
        final TextView route;
        final TextView stop;
        final TextView destination;
        final TextView travelTime;
        final TextView validUntil;
        final TextView price;
        final TextView vehicle;
        final ImageView code;
        final ImageView image;
        final RecyclerView meta;
        final Button allPasses;

        VHolder(AppCompatActivity a) {
            card = a.findViewById(R.id.boarding_pass_card);
            empty = a.findViewById(R.id.boarding_pass_empty);
            status = a.findViewById(R.id.boarding_pass_status);
            ticketName = a.findViewById(R.id.boarding_pass_ticket_name);
            holder = a.findViewById(R.id.boarding_pass_holder);
            agency = a.findViewById(R.id.boarding_pass_agency);
            route = a.findViewById(R.id.boarding_pass_route);
            stop = a.findViewById(R.id.boarding_pass_stop);
            destination = a.findViewById(R.id.boarding_pass_destination);
            travelTime = a.findViewById(R.id.boarding_pass_travel_time);
            validUntil = a.findViewById(R.id.boarding_pass_valid_until);
            price = a.findViewById(R.id.boarding_pass_price);
            vehicle = a.findViewById(R.id.boarding_pass_vehicle);
            code = a.findViewById(R.id.boarding_pass_code);
            image = a.findViewById(R.id.boarding_pass_image);
            meta = a.findViewById(R.id.boarding_pass_meta);
            // Only the version 1 layout has the button; version 2 picks passes from its strip.
            allPasses = a.findViewById(R.id.boarding_pass_all);
            // A vertical list with nested scrolling turned off, so it takes no part in nested
            // scrolling with its parent.
            meta.setLayoutManager(new LinearLayoutManager(a));
            meta.setNestedScrollingEnabled(false);
        }
    }
}
