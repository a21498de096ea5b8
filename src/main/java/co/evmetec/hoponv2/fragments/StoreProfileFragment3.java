/*
 * Lists store plans and takes the user through buying one ticket profile from them. onCreate reads
 * plans, cars and entity type from the arguments and builds either a grouped adapter or a flat
 * adapter; onCreateView shows whichever list has one. A click stores the chosen plan and profile
 * in singleProfileTicket, then either opens a details activity or goes through vehicle choice, an
 * optional start date and a confirm dialog, whose answers come back by tag to
 * onHODialogButtonClicked. purchaseRequest sends the buy call and handles a pin-code page,
 * success, a 401, a missing payment method and other errors. singleProfileTicket and car are
 * shared state that later callbacks read, so a click must come before any dialog answer.
 */
package co.evmetec.hoponv2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.IntentManager2;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.activities.StoreDetails;
import co.evmetec.hoponv2.activities.StoreTicketDetails;
import co.evmetec.hoponv2.activities.Vehicle;
import co.evmetec.hoponv2.activities.WebViewActivity;
import co.evmetec.hoponv2.adapters.CarRecyclerAdapter;
import co.evmetec.hoponv2.adapters.ExpendedStoreAdapter3;
import co.evmetec.hoponv2.adapters.StoreAdapter;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;
import co.evmetec.network2.v2.responses.HOErrorResponse;
import co.evmetec.network2.v2.responses.StoreBuyResponseBody;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreProfileFragment3 extends Fragment implements HODialogV2.HoDialogListener, CarRecyclerAdapter.CarClickListener,
        ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, StoreAdapter.StoreAdapterListener, View.OnClickListener, AddPaymentDialogFragment.DialogListener, ExpendedStoreAdapter3.StoreAdapterListener, StoreDataPicker.DatePickerInterface
{

    /**
     * Tag of the dialog that asks whether to pick a start date; onHODialogButtonClicked matches
     * answers against it.
     */
    private static final String DIALOG_ASK_ASK_CHOOSE_DATE = "dialogAskAskChooseDate";

    /**
     * onCreate sets at most one of these two adapters and leaves the other null; onCreateView,
     * collapse and SingleGroupExpand check which one is non-null to decide the mode.
     */
    private StoreAdapter mStoreAdapter;
    private ExpendedStoreAdapter3 mExpendedStoreAdapter;
    private ExpandableListView expandableListView;
    /**
     * Progress view shown once a purchase call is enqueued and set invisible in onResponse.
     */
    private View progress;

    private static final String TAG = "StorePRofileFrag";
    private static final String DIALOG_ASK_PURCHASE ="dialogAskPurchase";
    private static final String DIALOG_ERROR = "dialogError";
    private static final String DIALOG_STORE_DATE_PICKER = "dialogStoreDatePicker";
    private static final String DIALOG_TAG_ASK_ADD_PAYMENT = "askAddPayment";
    private final String CHOOSE_VEHICLE_TAG = "choseAVehicle";
    private static final int REQUEST_ADD_VEHICLE = 256;


    /**
     * Request code for StoreDetails; a result of 183 from that screen makes this host finish with
     * 183 as well.
     */
    private static final int REQUEST_CODE_STORE_DETAILS = 441;

    public ArrayList<String> approvedProfileNames;

    /**
     * Filled with supportingCars before the vehicle picker dialog opens, and handed to that dialog
     * through getAdapterForDialog.
     */
    private CarRecyclerAdapter carRecyclerAdapter;

    private ArrayList<StorePlanV2> storePlans;
    private ArrayList<CarV2> cars;
    /**
     * Cars whose profileID matches the chosen ticket profile, rebuilt on each click of a vehicle
     * plan.
     */
    private ArrayList<CarV2> supportingCars;
    private String entityType;
    /**
     * Vehicle to buy for, set by the single-match case in onStoreItemClicked or by OnCarClicked;
     * purchaseRequest sends nothing for a vehicle plan while this is null.
     */
    private CarV2 car;
    /**
     * Plan and profile from the latest click; askPurchase, purchaseRequest, OnCarClicked and
     * showTicketPurchasedToast all read it.
     */
    private SingleProfileTicket singleProfileTicket;

    private View vehicleEmptyState;

    /**
     * Packs the inputs into the arguments bundle under the keys onCreate reads back; the framework
     * keeps arguments when it re-creates the fragment.
     */
    public static StoreProfileFragment3 newInstance(String entityType, ArrayList<StorePlanV2> storePlans,ArrayList<CarV2> cars){
        StoreProfileFragment3 storeProfileFragment = new StoreProfileFragment3();
        Bundle args = new Bundle();
        args.putString("entityType",entityType);
        args.putParcelableArrayList("storePlans",storePlans);
        args.putParcelableArrayList("cars",cars);
        storeProfileFragment.setArguments(args);
        return storeProfileFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the list reference makes collapse() a no-op once the fragment is destroyed,
        // since it checks for null.
        expandableListView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");
        // Arguments must have been set through newInstance; these reads sit outside the try block
        // below.
        storePlans = this.getArguments().getParcelableArrayList("storePlans");
        cars = this.getArguments().getParcelableArrayList("cars");
        entityType = this.getArguments().getString("entityType");
        // A failure while building adapters is logged and swallowed; if neither adapter gets set,
        // neither branch in onCreateView attaches one.
        try {
            carRecyclerAdapter = new CarRecyclerAdapter(this);
            // Grouped mode needs both the profiles feature flag and a mix of profile names: plans
            // whose profiles are all named "Adult" stay flat, while one "Adult" and one "Student"
            // give groups.
            if (AppLaunchBase.getInstance(getContext()).isSupported("co.evmetec.v2.support.profiles") && haveMoreThenOneProfile()) {
                mExpendedStoreAdapter = new ExpendedStoreAdapter3();
                mExpendedStoreAdapter.setStorePlans(storePlans);
                mExpendedStoreAdapter.setListener(this);

            } else {
                mStoreAdapter = new StoreAdapter();
                mStoreAdapter.setListener(this);
                mStoreAdapter.setStorePlans(storePlans, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * First step for a time-based plan: a yes/no dialog; button 1 leads to askChooseDate through
     * onHODialogButtonClicked.
     */
    private void askAskChooseDate(){
        new HODialogV2.Builder(getContext(),R.style.HoDialogV2).setTitle(R.string.store_dialog_title_choose_start_date)
                .setMessage(R.string.store_dialog_message_choose_start_date)
                .setPositiveButton(R.string.store_dialog_positive_button_choose_start_date)
                .setNegativeButton(R.string.dialog_negative_button_cancel).show(getChildFragmentManager(),DIALOG_ASK_ASK_CHOOSE_DATE);
    }

    private void askChooseDate(){
        // set(year, month, day) rewrites only the date fields, so both bounds keep the current
        // time of day; at 14:30 the range runs from today 14:30 to the same moment one year later.
        Calendar minDate = Calendar.getInstance();
        minDate.set(minDate.get(Calendar.YEAR),minDate.get(Calendar.MONTH),minDate.get(Calendar.DAY_OF_MONTH));
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR,1);
        maxDate.set(maxDate.get(Calendar.YEAR),maxDate.get(Calendar.MONTH),maxDate.get(Calendar.DAY_OF_MONTH));
        // The chosen time in milliseconds comes back through onDatems.
        StoreDataPicker.newInstance(minDate.getTimeInMillis(),maxDate.getTimeInMillis()).show(getChildFragmentManager(),DIALOG_STORE_DATE_PICKER);
    }

    /**
     * Walks every profile of every plan and returns true at the first name that differs from the
     * first name seen; profiles A, A, B return true on B, while an empty list or one shared name
     * returns false. storePlans and each ticketProfiles must be non-null.
     */
    private boolean haveMoreThenOneProfile() {
        String profileName = null;
        for (StorePlanV2 plan : storePlans) {
            for (StorePlanV2.TicketProfile ticketProfile : plan.ticketProfiles) {
                if (profileName == null) {
                    profileName = ticketProfile.profileName;
                } else if (!profileName.equals(ticketProfile.profileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both lists and the vehicle empty state; only visibility decides which
        // is seen.
        View view = inflater.inflate(R.layout.content_store3_profile_fragment, container, false);
        progress = view.findViewById(R.id.progress);
        vehicleEmptyState = view.findViewById(R.id.vehicle_empty_state);
        expandableListView = (ExpandableListView) view.findViewById(R.id.storeExpendableList);

        ListView simpleListView = (ListView) view.findViewById(R.id.storeList);

        // Button in the empty state; onClick opens the vehicle screen.
        view.findViewById(R.id.setup_vehicle).setOnClickListener(this);
        if (mStoreAdapter != null) {
            simpleListView.setAdapter(mStoreAdapter);
            simpleListView.setOnItemClickListener(this);
            simpleListView.setOnItemLongClickListener(this);
            simpleListView.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        } else if (mExpendedStoreAdapter != null) {
            expandableListView.setAdapter(mExpendedStoreAdapter);
            expandableListView.setOnChildClickListener(StoreProfileFragment3.this);
            expandableListView.setVisibility(View.VISIBLE);
            // Keeps only one group open at a time.
            expandableListView.setOnGroupExpandListener(new SingleGroupExpand());
            simpleListView.setVisibility(View.GONE);

        }
        // With no plans both lists are hidden whatever the adapter, and the add-vehicle empty
        // state appears only when the entity type is "Car".
        if (storePlans == null || storePlans.size() == 0) {
            expandableListView.setVisibility(View.GONE);
            simpleListView.setVisibility(View.GONE);
            if ("Car".equals(entityType))
                vehicleEmptyState.setVisibility(View.VISIBLE);
            else
                vehicleEmptyState.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_STORE_DETAILS) {
            if (resultCode == 183) {
                getActivity().setResult(183);
                getActivity().finish();
            }
        }

        // 491 is the request code openLink uses for the pin-code web page; RESULT_OK from it is
        // treated as a finished purchase.
        if (requestCode == 491 && resultCode == Activity.RESULT_OK) {
            showTicketPurchasedToast();
        }

    }

    /**
     * Relies on singleProfileTicket having been set by onStoreItemClicked or onStoreItemLongClicked.
     * It sets the result but leaves the host open.
     */
    private void showTicketPurchasedToast() {
        getActivity().setResult(183);
        // The message names the plan taken from singleProfileTicket.
        String message = getString(R.string.receipt_details_plan_purchased_format,singleProfileTicket.storePlanV2.name);
        Toast.makeText(getContext(),message, Toast.LENGTH_LONG).show();
    }

    private void askPurchase(SingleProfileTicket singleProfileTicket) {

        // The currency locale mixes the device language with the target country, so the target
        // country's currency is written in the user's language.
        Locale targetLocale = AppLaunchBase.getInstance(getContext()).getTargetLocale();
        Locale currencyLocale = new Locale(Locale.getDefault().getLanguage(),
                targetLocale.getCountry());
        // Prices are in minor units divided by 100, so 1250 shows as 12.50 in that currency; the
        // price comes from the plan's first ticket profile.
        String price = NumberFormat.getCurrencyInstance(currencyLocale).format(singleProfileTicket.storePlanV2.ticketProfiles.get(0).profilePrice / 100f);
        String message = getString(R.string.store_dialog_message_purchase_ticket_format
                , singleProfileTicket.storePlanV2.name, price);
        new HODialogV2.Builder(getContext(), R.style.HoDialogV2).setTitle(R.string.store_dialog_title_purchase_ticket)
                .setMessage(message)
                .setPositiveButton(R.string.store_dialog_positive_button_purchase_ticket)
                .setNegativeButton(R.string.store_dialog_negative_button_purchase_ticket)
                .show(getChildFragmentManager(), DIALOG_ASK_PURCHASE);
    }

    /**
     * Plans whose entityType is "Car" are bought for a specific vehicle.
     */
    private boolean isForVehicle(StorePlanV2 plan) {
        return "Car".equals(plan.entityType);
    }

    /**
     * Keeps the cars whose profileID matches the selected profile's; the result is empty when none
     * match, and cars must be non-null.
     */
    private ArrayList<CarV2> getCarsForProfile(SingleProfileTicket singleProfileTicket) {
        ArrayList<CarV2> carV2s = new ArrayList<>();
        for (CarV2 c: cars)
        {
            if (c.profileID == singleProfileTicket.ticketProfile.profileID)
                carV2s.add(c);
        }
        return carV2s;
    }

    @Override
    public void onDatems(long ms) {
        try {
            purchaseRequest(ms);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }


    }

    @Override
    public void onHODialogButtonClicked(final String tag, final int button) {
        if (tag.equals(DIALOG_ASK_PURCHASE)) {
            if (button == 1) {
                // Time-based plans need a start date first, so a confirm leads to the date
                // questions instead of buying at once.
                if(singleProfileTicket.storePlanV2.ticketType.equals("time_based"))
                    askAskChooseDate();
                else
                {
                    try {
                        purchaseRequest();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        HOCrashManager.getInstance().logException(e);
                    }
                }

            }
        }else if(tag.equals(DIALOG_STORE_DATE_PICKER)){
            // A positive answer on a dialog with the picker tag buys with no start time set.
            if (button == 1) {
                try {
                    purchaseRequest();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                }
            }
        }else if(DIALOG_ASK_ASK_CHOOSE_DATE.equals(tag)){
            if(1 == button){
                askChooseDate();
            }
        }
    }

    /**
     * Convenience form that buys with no start time and logs any failure.
     */
    private void purchaseRequest(){
        try {
            purchaseRequest(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * Builds a request for one ticket of the selected price ID, adds the start time only when
     * given, and sends it to the car endpoint for vehicle plans or the general endpoint otherwise.
     */
    private void purchaseRequest(Long date) throws Exception {
        Call<StoreBuyResponseBody> call;
        StoreMultiBuyRequest storeMultiBuyRequest = new StoreMultiBuyRequest(true, true);
        if (date != null) {
            storeMultiBuyRequest.setValidationStartTimeMs(date);
        }
        storeMultiBuyRequest.tickets.add(new StoreMultiBuyRequest.StoreBuyTicket(singleProfileTicket.ticketProfile.ticketPriceID,1));
        if (isForVehicle(singleProfileTicket.storePlanV2)) {
            // No vehicle chosen: returns before the progress view is shown, so nothing is sent.
            if (car == null)
                return;
            call = RestClientV2.getClient(getContext()).api.buyStoreMultiPlanForCar(car.id,storeMultiBuyRequest);
        } else {
            call = RestClientV2.getClient(getContext()).api.buyStorePlans(storeMultiBuyRequest);
        }
        progress.setVisibility(View.VISIBLE);
        call.enqueue(new Callback<StoreBuyResponseBody>() {
            @Override
            public void onResponse(Call<StoreBuyResponseBody> call, Response<StoreBuyResponseBody> response) {
                progress.setVisibility(View.INVISIBLE);
                if (response.isSuccessful()) {
                    // A pin-code URL in the payload means one more step in a web page, whose
                    // result arrives in onActivityResult with 491; with no URL the purchase is
                    // taken as done.
                    if (response.body() != null && response.body().getPayload() != null && response.body().getPayload().urlToPinCode != null) {
                        String url = response.body().getPayload().urlToPinCode;
                        openLink(url, 491);
                    } else {
                        showTicketPurchasedToast();
                    }
                } else if (response.code() == 401) {
                    getActivity().setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                    getActivity().finish();
                } else {
                    try {
                        // The error body is parsed; a missing or undefaulted payment method opens
                        // the add-payment dialog, whose answer comes to onAddPaymentMethod, and
                        // other errors go to GlobalActions. Parse failures are only printed.
                        HOErrorResponse errorResponse = RestClientIV2.getClient(getContext()).getError(response.errorBody(), HOErrorResponse.class);
                        if (errorResponse.isPaymentNoExistOrNoDefault()) {
                            AddPaymentDialogFragment addPaymentDialogFragment = new AddPaymentDialogFragment();
                            addPaymentDialogFragment.show(getChildFragmentManager(), DIALOG_TAG_ASK_ADD_PAYMENT);
                        } else {
                            GlobalActions.handleOtherResponseErrors(StoreProfileFragment3.this, errorResponse, DIALOG_ERROR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<StoreBuyResponseBody> call, Throwable t) {
                Log.v(TAG, "onFailure");
                // Transport failure: shows a communication-error dialog tagged as an error.
                new HODialogV2.Builder(getContext(), R.style.HoDialogV2).setTitle(R.string.store_dialog_title_failed_purchase_plan)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.validation_error_dismiss)
                        .show(getChildFragmentManager(), DIALOG_ERROR);

            }
        });

    }

    /**
     * The same request code goes both into the extras and into startActivityForResult, so the
     * result is routed back to onActivityResult.
     */
    private void openLink(String link, int requestCode) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("request_code", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void OnCarClicked(CarV2 car) {
        this.car = car;
        askPurchase(singleProfileTicket);
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment) {
        // Only the vehicle picker dialog gets an adapter; the adapter is given the dialog, and any
        // other tag gets null.
        if (dialogFragment.getTag().equals(CHOOSE_VEHICLE_TAG)) {
            carRecyclerAdapter.setDialogFragment(dialogFragment);
            return carRecyclerAdapter;
        }
        return null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The profile is picked by the group's profile name, so the same plan under two groups
        // buys two different profiles.
        StorePlanV2 plan = (StorePlanV2) mExpendedStoreAdapter.getChild(groupPosition,childPosition);
        ExpendedStoreAdapter3.ProfileStorePlans profileStorePlans = (ExpendedStoreAdapter3.ProfileStorePlans) mExpendedStoreAdapter.getGroup(groupPosition);
        StorePlanV2.TicketProfile ticketProfile = ExpendedStoreAdapter3.getTicketProfileByName(plan.ticketProfiles,profileStorePlans.profileName);
        onStoreItemClicked(new SingleProfileTicket(plan,ticketProfile));
        return true;
    }
    /**
     * With a null name returns the first profile; otherwise the first one whose name equals it, or
     * null if none matches or the list is empty. For [Adult, Student] and "Student" it returns the
     * second entry.
     */
    public static StorePlanV2.TicketProfile getTicketProfileByName(ArrayList<StorePlanV2.TicketProfile> ticketProfiles, String profileName) {
        for (StorePlanV2.TicketProfile ticketProfile : ticketProfiles) {
            if (profileName == null) {
                return ticketProfile;
            } else if (ticketProfile.profileName.equals(profileName))
                return ticketProfile;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorePlanV2 plan = (StorePlanV2) mStoreAdapter.getItem(position);
        StorePlanV2.TicketProfile ticketProfile = getTicketProfileByName(plan.ticketProfiles,null);
        onStoreItemClicked(new SingleProfileTicket(plan,ticketProfile));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        StorePlanV2 plan = (StorePlanV2) mStoreAdapter.getItem(position);
        StorePlanV2.TicketProfile ticketProfile = getTicketProfileByName(plan.ticketProfiles,null);
        onStoreItemLongClicked(new SingleProfileTicket(plan,ticketProfile));
        return true;
    }

    private void onStoreItemClicked(SingleProfileTicket singleProfileTicket) {
        this.singleProfileTicket = singleProfileTicket;
        // When the details screen is supported it handles the purchase, and a result of 183 comes
        // back through onActivityResult.
        if (AppLaunchBase.getInstance(getContext()).isStoreDetailsSupported()) {
            Intent storeDetailsIntent = new Intent(getContext(), StoreDetails.class);
            storeDetailsIntent.putExtra("singleProfileTicket",singleProfileTicket);
            startActivityForResult(storeDetailsIntent, REQUEST_CODE_STORE_DETAILS);
        }else{
            // without a details screen, purchase directly from the list
            if ("Car".equals(singleProfileTicket.storePlanV2.entityType)) {
                supportingCars = getCarsForProfile(singleProfileTicket);
                carRecyclerAdapter.setCars(supportingCars);

                // Exactly one matching vehicle is chosen automatically; several open the picker
                // dialog, whose choice arrives in OnCarClicked; none shows a toast.
                if (supportingCars.size() == 1) {
                    car = supportingCars.get(0);
                    // A time-based plan goes straight to the start-date questions, so the price
                    // confirmation is not shown on this path.
                    if(singleProfileTicket.storePlanV2.ticketType.equals("time_based"))
                        askAskChooseDate();
                    else
                        askPurchase(singleProfileTicket);
                } else if (supportingCars.size() > 1) {
                    new HODialogV2.Builder(getActivity(), R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_select_your_vehicle)
                            .show(getChildFragmentManager(), CHOOSE_VEHICLE_TAG);
                } else {
                    Toast.makeText(getContext(), R.string.store_toast_vehicle_not_support_ticket, Toast.LENGTH_LONG).show();
                }

            } else {
                askPurchase(singleProfileTicket);
            }
        }
    }

    private void onStoreItemLongClicked(SingleProfileTicket singleProfileTicket) {
        // The long press goes straight to the price confirmation, but only when the details screen
        // is supported; otherwise it only records the ticket.
        this.singleProfileTicket = singleProfileTicket;
        if (AppLaunchBase.getInstance(getContext()).isStoreDetailsSupported()) {
            askPurchase(singleProfileTicket);
        }
    }

    @Override
    public void OnTicketInfoClicked(StorePlanV2 storePlanV2) {
        // Opens the plan info screen without waiting for a result.
        Intent storeTicketIntent = new Intent(getContext(),StoreTicketDetails.class);
        storeTicketIntent.putExtra("planStore",storePlanV2);
        startActivity(storeTicketIntent);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setup_vehicle) {
            // Opens the vehicle screen and closes the host right away.
            startActivityForVehicle();
            getActivity().finish();
        }
    }


    private void startActivityForVehicle() {
        Intent intent = new Intent(getContext(), Vehicle.class);
        startActivityForResult(intent, REQUEST_ADD_VEHICLE);
    }

    @Override
    public void onAddPaymentMethod() {
        // The payment-methods version from launch settings decides which add-payment screen the
        // intent opens.
        int paymentMethodsVersion = AppLaunchBase.getInstance(getContext()).getVersion("co.evmetec.v2.paymentMethodVersion");
        Intent addPaymentScreen = IntentManager2.createAddPaymentMethodIntent(getContext(), paymentMethodsVersion);
        startActivity(addPaymentScreen);

    }

    /**
     * Collapses every group; does nothing in flat mode or once the list reference is cleared.
     */
    public void collapse() {
        if (expandableListView != null && mExpendedStoreAdapter != null) {
            int count = expandableListView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                expandableListView.collapseGroup(i);
            }
        }
    }

    // keeps at most one group expanded at a time
    class SingleGroupExpand implements ExpandableListView.OnGroupExpandListener {
        @Override
        public void onGroupExpand(int groupPosition) {
            if (mExpendedStoreAdapter == null)
                return;
            for (int i = 0; i < mExpendedStoreAdapter.getGroupCount(); i++) {
                if (i != groupPosition) {
                    expandableListView.collapseGroup(i);
                }
            }
        }
    }

}
