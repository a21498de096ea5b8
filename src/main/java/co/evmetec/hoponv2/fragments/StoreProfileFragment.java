/*
 * Lists store plans and buys one for the passenger, either as a plain ticket or for one of their
 * vehicles. onCreate reads the plans and cars from the arguments. It then picks a grouped
 * ExpendedStoreAdapter when the profiles feature is supported and the plans carry more than one
 * profile name, and a flat StoreAdapter otherwise; onCreateView shows the matching list. A
 * passenger-profiles LiveData observer refills that adapter with the plans and the approved
 * profile names. A tap stores the plan and profile in singleProfileTicket, and sometimes a vehicle
 * in car, then opens StoreDetails or a confirmation dialog. A positive answer runs
 * purchaseRequest, which reads those two fields.
 */
package co.evmetec.hoponv2.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.activities.StoreDetails;
import co.evmetec.hoponv2.activities.StoreTicketDetails;
import co.evmetec.hoponv2.adapters.CarRecyclerAdapter;
import co.evmetec.hoponv2.adapters.ExpendedStoreAdapter;
import co.evmetec.hoponv2.adapters.StoreAdapter;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.viewmodel.PassengerViewModel;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.requests.StoreBuyRequest;
import co.evmetec.network2.v2.responses.StoreBuyResponseBody;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the listener for dialog buttons, vehicle picks, both list types and ticket-info taps,
 * so every user path starts and ends in this class.
 */
public class StoreProfileFragment extends Fragment implements HODialogV2.HoDialogListener,
        CarRecyclerAdapter.CarClickListener,
        ExpandableListView.OnChildClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        StoreAdapter.StoreAdapterListener
{

    private static final String TAG = "StorePRofileFrag";
    /**
     * Filled in onCreate before the adapter choice, because haveMoreThenOneProfile iterates it.
     */
    private ArrayList<StorePlanV2> storePlans;
    private ArrayList<CarV2> cars;
    private ExpendedStoreAdapter mExpendedStoreAdapter;
    private StoreAdapter mStoreAdapter;
    private static final String DIALOG_ASK_PURCHASE = "dialogAskPurchase";
    private static final String DIALOG_ERROR = "dialogError";
    private static final String DIALOG_TAG_ASK_ADD_PAYMENT = "askAddPayment";
    /**
     * Cars whose profileID matches the selected ticket profile; the same list is handed to
     * carRecyclerAdapter for the vehicle picker dialog.
     */
    private ArrayList<CarV2> supportingCars;
    private CarRecyclerAdapter carRecyclerAdapter;
    /**
     * Vehicle for a Car plan, set automatically when exactly one car matches or by OnCarClicked;
     * purchaseRequest returns early when it is null.
     */
    private CarV2 car;
    private ExpandableListView expandableListView;
    /**
     * StoreDetails is started with this code so onActivityResult can tell its result from others.
     */
    private static final int REQUEST_CODE_STORE_DETAILS = 441;
    /**
     * Last selected plan and profile pair, written by onStoreItemClicked or onStoreItemLongClicked
     * before any dialog opens, so the confirm step knows what to buy.
     */
    private SingleProfileTicket singleProfileTicket;
    /**
     * Rebuilt on every profiles emission and passed to the flat adapter together with the plans.
     */
    public ArrayList<String> approvedProfileNames;
    private final String CHOOSE_VEHICLE_TAG = "choseAVehicle";
    /**
     * Shown while a purchase call is in flight and hidden in onResponse.
     */
    private View progress;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // collapse() checks this field for null, so a call after destroy does nothing.
        expandableListView = null;
    }

    /**
     * Stores both lists under the keys "storePlans" and "cars" that onCreate reads back; onCreate
     * needs this Bundle to be present.
     */
    public static StoreProfileFragment newInstance(ArrayList<StorePlanV2> storePlans,
                                                   ArrayList<CarV2> cars)
    {
        StoreProfileFragment fragment = new StoreProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("storePlans",storePlans);
        bundle.putParcelableArrayList("cars",cars);
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");
        storePlans = getArguments().getParcelableArrayList("storePlans");
        cars = getArguments().getParcelableArrayList("cars");
        try
        {
            // Created with this as its click listener, so a pick in the vehicle dialog arrives in
            // OnCarClicked.
            carRecyclerAdapter = new CarRecyclerAdapter(this);
            final PassengerViewModel passengerViewModel =
                    ViewModelProviders.of(this).get(PassengerViewModel.class);
            // The observer is registered before an adapter is chosen; LiveData delivers only once
            // the fragment is started, which is after onCreate has assigned one.
            subscribeuiPassenger(passengerViewModel);
            // subscribeuiPassenger tests the same condition, so the observer updates the adapter
            // that exists. Example: plans whose profiles are named "Adult" and "Student" give the
            // grouped list, while plans all named "Adult" give the flat one.
            if(AppLaunchBase.getInstance(getContext())
                    .isSupported("co.evmetec.v2.support.profiles") && haveMoreThenOneProfile())
            {
                mExpendedStoreAdapter = new ExpendedStoreAdapter();
            }
            else
            {
                mStoreAdapter = new StoreAdapter();
                mStoreAdapter.setListener(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private void subscribeuiPassenger(PassengerViewModel viewModel)
    {
        viewModel.getPassengerProfiles().observe(this, products ->
        {
            // A null emission is skipped; any non-null list, even an empty one, rebuilds the names
            // and refreshes the adapter.
            if (products != null)
            {
                // Must run before the flat branch so approvedProfileNames holds the current list.
                initStorePlansForProfile(products);
                if(AppLaunchBase.getInstance(getContext())
                        .isSupported("co.evmetec.v2.support.profiles") && haveMoreThenOneProfile())
                {
                    mExpendedStoreAdapter.setStorePlans(storePlans);

                }
                else
                {
                    mStoreAdapter.setStorePlans(storePlans, approvedProfileNames);
                }
            }
        });


    }


    /**
     * Compares each ticket profile name with the first one seen and returns true at the first
     * difference. Example: names A, A, B return true on reaching B; no plans, or every name equal,
     * return false.
     */
    private boolean haveMoreThenOneProfile()
    {
        String previousProfileName = null;
        for (StorePlanV2 storePlanV2 : storePlans)
        {
            for (StorePlanV2.TicketProfile ticketProfile: storePlanV2.ticketProfiles)
            {
                if (previousProfileName == null)
                {
                    previousProfileName = ticketProfile.profileName;
                }
                else
                {
                    if (!previousProfileName.equals(ticketProfile.profileName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The layout holds both lists; one is configured and shown and the other is set to GONE.
        View view = inflater.inflate(R.layout.content_store_profile_fragment,container,false);
        progress = view.findViewById(R.id.progress);
        expandableListView = (ExpandableListView) view.findViewById(R.id.storeExpendableList);
        ListView l = view.findViewById(R.id.storeList);
        // The flat list handles taps and long presses, while the grouped list handles child taps
        // and keeps only one group open.
        if (mStoreAdapter != null)
        {
            l.setAdapter(mStoreAdapter);
            l.setOnItemClickListener(this);
            l.setOnItemLongClickListener(this);
            l.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        }
        else if (mExpendedStoreAdapter != null)
        {
            expandableListView.setAdapter(mExpendedStoreAdapter);
            expandableListView.setOnChildClickListener(this);
            expandableListView.setVisibility(View.VISIBLE);
            expandableListView.setOnGroupExpandListener(new SingleGroupExpand());
            l.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A 183 result from StoreDetails is passed on to the host activity, which is then closed;
        // other results are ignored.
        if (requestCode == REQUEST_CODE_STORE_DETAILS && resultCode == 183)
        {
            getActivity().setResult(183);
            getActivity().finish();
        }
    }

    /**
     * The answer arrives in onHODialogButtonClicked under the DIALOG_ASK_PURCHASE tag.
     */
    private void askPurchase(SingleProfileTicket singleProfileTicket)
    {
        String message = getString(R.string.store_dialog_message_purchase_ticket_format,
                singleProfileTicket.storePlanV2.name);
        new HODialogV2.Builder(getContext(), R.style.HoDialogV2)
                .setTitle(R.string.store_dialog_title_purchase_ticket)
                .setMessage(message)
                .setPositiveButton(R.string.store_dialog_positive_button_purchase_ticket)
                .setNegativeButton(R.string.store_dialog_negative_button_purchase_ticket)
                .show(getChildFragmentManager(), DIALOG_ASK_PURCHASE);
    }


    private boolean isForVehicle(StorePlanV2 plan)
    {
        // Only the exact entityType "Car" sends a plan down the vehicle flow.
        return "Car".equals(plan.entityType);
    }

    private ArrayList<CarV2> getCarsForProfile(SingleProfileTicket ticket)
    {
        ArrayList<CarV2> cars = new ArrayList<>();
        // Filters the fragment's full car list; the local list of the same name is a new list each
        // call.
        for (CarV2 car : this.cars)
        {
            if (car.profileID == ticket.ticketProfile.profileID)
            {
                cars.add(car);
            }
        }
        return cars;
    }

    @Override
    public void onHODialogButtonClicked(String tag, int which)
    {
        if (tag.equals(DIALOG_ASK_PURCHASE))
        {
            // Only which == 1 starts a purchase; any other button, or any other tag such as
            // DIALOG_ERROR, does nothing.
            if (which == 1)
            {
                try
                {
                    // Exceptions thrown while building the call are logged instead of crashing the
                    // screen.
                    purchaseRequest();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Reads singleProfileTicket, which onStoreItemClicked or onStoreItemLongClicked sets. Vehicle
     * plans also need car. Without one, this returns without a request and without showing progress.
     */
    private void purchaseRequest() throws Exception
    {
        // The price ID of the selected ticket profile identifies what is bought.
        StoreBuyRequest storeBuyRequest = new StoreBuyRequest(singleProfileTicket.ticketProfile.ticketPriceID);
        Call<StoreBuyResponseBody> call;
        if (isForVehicle(singleProfileTicket.storePlanV2))
        {
            if (car == null)
            {
                return;
            }
            // Vehicle plans use the car-specific endpoint keyed by car.id; other plans use the
            // plain endpoint.
            call = RestClientV2.getClient(getContext()).api.buyStorePlanForCar(car.id, storeBuyRequest);
        }
        else
        {
            call = RestClientV2.getClient(getContext()).api.buyStorePlan(storeBuyRequest);
        }
        // Progress is shown only once a call exists, so the early return above leaves the screen
        // unchanged.
        progress.setVisibility(View.VISIBLE);


        call.enqueue(new Callback<StoreBuyResponseBody>()
        {
            @Override
            public void onResponse(Call<StoreBuyResponseBody> call,
                                   Response<StoreBuyResponseBody> response)
            {
                progress.setVisibility(View.INVISIBLE);
                if (response.isSuccessful())
                {
                    // Success sets result 183, the same code forwarded from StoreDetails, but
                    // leaves the activity open and shows a toast with the plan name.
                    getActivity().setResult(183);
                    Toast.makeText(getContext(),
                            getString(R.string.receipt_details_plan_purchased_format,
                                    singleProfileTicket.storePlanV2.name),
                            Toast.LENGTH_LONG).show();
                }
                else if (response.code() == 401)
                {
                    // A 401 reports deauthentication to the host and closes it.
                    getActivity().setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                    getActivity().finish();
                }
                else
                {
                    try
                    {
                        // Other error codes are handed to GlobalActions with the DIALOG_ERROR tag;
                        // exceptions there are only printed.
                        GlobalActions.handleOtherResponseErrors(StoreProfileFragment.this,
                                response.errorBody(), DIALOG_ERROR);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<StoreBuyResponseBody> call, Throwable t)
            {
                Log.v(TAG,"onFailure");
                // A transport failure shows a communication error dialog under DIALOG_ERROR, which
                // onHODialogButtonClicked ignores.
                new HODialogV2.Builder(getContext(), R.style.HoDialogV2)
                        .setTitle(R.string.store_dialog_title_failed_purchase_plan)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.validation_error_dismiss)
                        .show(getChildFragmentManager(), DIALOG_ERROR);
            }
        });
    }

    @Override
    public void OnCarClicked(CarV2 car)
    {
        // Records the picked vehicle, then asks to confirm the ticket still held in
        // singleProfileTicket.
        this.car = car;
        askPurchase(singleProfileTicket);
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment)
    {
        // Only the vehicle picker opened with CHOOSE_VEHICLE_TAG gets carRecyclerAdapter, with the
        // dialog attached to it; any other dialog gets null.
        if (dialogFragment.getTag().equals(CHOOSE_VEHICLE_TAG))
        {
            carRecyclerAdapter.setDialogFragment(dialogFragment);
            return carRecyclerAdapter;
        }

        return null;
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // The child is the plan and the group carries the profile name, so the ticket profile
        // bought is the plan's one matching that group.
        StorePlanV2 ticket = (StorePlanV2)mExpendedStoreAdapter.getChild(groupPosition, childPosition);
        ExpendedStoreAdapter.ProfileStorePlans ticketProfile =
                (ExpendedStoreAdapter.ProfileStorePlans)mExpendedStoreAdapter.getGroup(groupPosition);
        StorePlanV2.TicketProfile profile = ExpendedStoreAdapter.getTicketProfileByName(ticket.ticketProfiles,
                ticketProfile.profileName);
        SingleProfileTicket singleProfileTicket = new SingleProfileTicket(ticket, profile);
        onStoreItemClicked(singleProfileTicket);
        return true;
    }

    /**
     * A null name returns the first profile; otherwise the first profile with an equal name. An
     * empty list or no match returns null.
     */
    public static StorePlanV2.TicketProfile getTicketProfileByName(ArrayList<StorePlanV2.TicketProfile> profiles,
                                                             String name)
    {
        for (StorePlanV2.TicketProfile profile : profiles)
        {
            if (name == null)
            {
                return profile;
            }
            if (profile.profileName.equals(name))
            {
                return profile;
            }
        }
        return null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int storePosition, long id)
    {
        StorePlanV2 ticket = (StorePlanV2)mStoreAdapter.getItem(storePosition);
        // The flat list has no profile grouping, so a null name picks the plan's first ticket
        // profile.
        StorePlanV2.TicketProfile profile = getTicketProfileByName(ticket.ticketProfiles,null);
        SingleProfileTicket singleProfileTicket = new SingleProfileTicket(ticket, profile);
        onStoreItemClicked(singleProfileTicket);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Builds the same selection as a tap but routes it to the long-press handler.
        StorePlanV2 ticket = (StorePlanV2)mStoreAdapter.getItem(position);
        StorePlanV2.TicketProfile profile = getTicketProfileByName(ticket.ticketProfiles,null);
        SingleProfileTicket singleProfileTicket = new SingleProfileTicket(ticket, profile);
        onStoreItemLongClicked(singleProfileTicket);
        return true;
    }


    private void onStoreItemClicked(SingleProfileTicket singleProfileTicket)
    {
        this.singleProfileTicket = singleProfileTicket;
        // With store details supported, a tap opens StoreDetails with the selection as an extra,
        // and the outcome returns through onActivityResult; otherwise the purchase flow starts
        // here.
        if (AppLaunchBase.getInstance(getContext()).isStoreDetailsSupported())
        {
            Intent intent = new Intent(getContext(), StoreDetails.class);
            intent.putExtra("singleProfileTicket", singleProfileTicket);
            startActivityForResult(intent, REQUEST_CODE_STORE_DETAILS);
        }
        else
        {
            if ("Car".equals(singleProfileTicket.storePlanV2.entityType))
            {
                supportingCars = getCarsForProfile(singleProfileTicket);
                carRecyclerAdapter.setCars(supportingCars);
                // Example: one matching car is picked automatically and confirmation follows; two
                // or more open the picker, and confirmation follows OnCarClicked; zero show a
                // toast and nothing is bought.
                if (supportingCars.size() == 1)
                {
                    car = supportingCars.get(0);
                    askPurchase(singleProfileTicket);
                }
                else if (supportingCars.size() > 1)
                {
                    new HODialogV2.Builder(getActivity(), R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_select_your_vehicle)
                            .show(getChildFragmentManager(), CHOOSE_VEHICLE_TAG);
                }
                else
                {
                    Toast.makeText(getContext(),
                            R.string.store_toast_vehicle_not_support_ticket,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                askPurchase(singleProfileTicket);
            }
        }
    }

    private void onStoreItemLongClicked(SingleProfileTicket singleProfileTicket)
    {
        this.singleProfileTicket = singleProfileTicket;
        // A long press skips the details screen and asks to confirm directly, but only when
        // details are supported; otherwise it only records the selection.
        if (AppLaunchBase.getInstance(getContext()).isStoreDetailsSupported())
        {
            askPurchase(singleProfileTicket);
        }
    }

    private void initStorePlansForProfile(List<PassengerProfileEntity> profiles)
    {
        // Collects the names of approved profiles in list order, keeping duplicates; storePlans is
        // not changed by this method.
        approvedProfileNames = new ArrayList<>();
        for (PassengerProfileEntity passengerProfileEntity : profiles)
        {
            if(passengerProfileEntity.getStatus().isApproved())
            {
                approvedProfileNames.add(passengerProfileEntity.getProfileName());
                for (StorePlanV2 plan: storePlans)
                {
                    for ( StorePlanV2.TicketProfile ticketProfile : plan.ticketProfiles)
                    {
                        if (passengerProfileEntity.getProfileName().equals(ticketProfile.profileName))
                        {

                        }
                    }
                }
            }
        }
    }


    /**
     * Keeps at most one group open by collapsing every other group whenever one expands.
     */
    class SingleGroupExpand implements ExpandableListView.OnGroupExpandListener
    {

        @Override
        public void onGroupExpand(int groupPosition)
        {
            // Returns early when the grouped adapter was never created, since there are no groups
            // to walk.
            if(mExpendedStoreAdapter == null)
                return;
            for (int i = 0; i < mExpendedStoreAdapter.getGroupCount(); i++)
            {
                if (i != groupPosition)
                {
                    expandableListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Opens StoreTicketDetails for the tapped plan, passed under "planStore"; no result is
     * expected.
     */
    @Override
    public void OnTicketInfoClicked(StorePlanV2 plan)
    {
        Intent intent = new Intent(getContext(), StoreTicketDetails.class);
        intent.putExtra("planStore", plan);
        startActivity(intent);
    }

    /**
     * Closes every group of the grouped list; with the flat list, or after onDestroy, it has no
     * effect.
     */
    public void collapse()
    {
        if(expandableListView != null && mExpendedStoreAdapter != null)
        {
            int count = expandableListView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++)
            {
                expandableListView.collapseGroup(i);
            }
        }
    }
}
