/*
 * Process-wide repository that joins the local database with the REST client. Each load method
 * returns the database LiveData at once and starts a background fetch, which writes the server
 * data into the same tables. Requests run on the networkIO executor and plain local writes on
 * diskIO. Two LiveData flags report to the UI whether payment methods loaded and whether the
 * server answered 401, meaning the user must log in again. The single instance lives in a
 * double-checked static field, and clearRepository resets it so the next getInstance builds a
 * fresh one.
 */
package co.evmetec.hoponv2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import co.evmetec.hoponv2.database.HODatabase;
import co.evmetec.hoponv2.database.entity.LocalStateEntity;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import co.evmetec.hoponv2.database.entity.PromotionEntity;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PaymentMethodV2;
import co.evmetec.network2.v2.models.PromotionV2;
import co.evmetec.network2.v2.responses.BusStationsResponseBodyV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;
import co.evmetec.network2.v2.responses.PromotionsResponseBodyV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DataRepository {
    private static final String TAG = "DataRepository";
    private final HODatabase mDatabase;
    /**
     * Key of the local-state row that records when the passenger was last requested and last
     * updated.
     */
    private static final String LOCAL_STATE_PASSENGER = "passenger";
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    private static volatile DataRepository sInstance;

    /**
     * Holds no value until the first payment-method fetch ends; it is written with postValue from
     * background threads.
     */
    private final MutableLiveData<Boolean> mIsPaymentMethodPreloaded = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mShouldLogin = new MutableLiveData<>();
    private AppExecutors mAppExecutors;
    private RestClientV2 mRestClient;


    private DataRepository(HODatabase database, AppExecutors appExecutors, RestClientV2 restClient) {
        mDatabase = database;
        mAppExecutors = appExecutors;
        mRestClient = restClient;
    }

    /**
     * Whichever overload runs first fixes the dependencies; arguments to later calls are ignored
     * until clearRepository nulls the instance.
     */
    public static DataRepository getInstance(HODatabase database, AppExecutors appExecutors, RestClientV2 restClient) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(database, appExecutors, restClient);
                }
            }
        }
        return sInstance;
    }

    /**
     * Takes the database, executors and REST client from the application object.
     */
    public static DataRepository getInstance(EvmeTecApp app) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(app.getDatabase(), app.getAppExecuters(), app.getRestClient());
                }
            }
        }
        return sInstance;

    }


    /**
     * Starts a server refresh on every call, whatever the local state row says, and returns the
     * stored passenger straight away.
     */
    public LiveData<PassengerEntity> loadPassenger() {
        refreshPassengerIfNeeded();
        return mDatabase.passengerDao().loadPassenger();
    }

    private void refreshPassengerIfNeeded() {
        // update passeneger
        mAppExecutors.diskIO().execute(() -> {
            refreshPassenger();
        });

    }

    public void refreshPassenger() {
        mAppExecutors.networkIO().execute(() -> {

            // A missing state row is created here, keyed by LOCAL_STATE_PASSENGER.
            LocalStateEntity state = mDatabase.localStateDao().loadStateSync(LOCAL_STATE_PASSENGER);
            if (state == null) {
                state = new LocalStateEntity(LOCAL_STATE_PASSENGER);
            }
            try {
                // The request time is saved before the call, so it is recorded even when the
                // request then fails.
                state.setLastRequest(Calendar.getInstance().getTime());
                mDatabase.localStateDao().update(state);
                Call<PassengerResponseBodyV2> call = mRestClient.api.me();
                Response<PassengerResponseBodyV2> response = call.execute();
                PassengerEntity passengerEntity;
                if (response.isSuccessful()) {
                    try {
                        // checkData throws DataCheckException on a bad payload; the catch then
                        // skips all writes, so lastUpdated keeps its old value.
                        response.body().getData().checkData();
                        passengerEntity = createPassengerEntity(response.body().getData());
                        mDatabase.passengerDao().insertPassenger(passengerEntity);

                        // A null profile list leaves the stored profiles as they are; a non-null
                        // list, even an empty one, replaces all of them.
                        if (response.body().getData().profiles == null) {
                            Log.v(TAG, "refreshPassenger:response.body().getData().profiles ==null");
                        } else {
                            mDatabase.passengerProfileDao().deleteAll();
                            mDatabase.passengerProfileDao().insertAll(createPassengerProfiles(response.body().getData().profiles));
                        }
                        // Only a fully stored response marks the state updated and clears
                        // updateRequired.
                        state.setLastUpdated(Calendar.getInstance().getTime());
                        state.setUpdateRequired(false);
                        mDatabase.localStateDao().inset(state);
                    } catch (DataCheckException e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 401) {
                    // 401 raises the login flag; other non-success codes change nothing.
                    setShouldLogin(true);
                }
            } catch (IOException e) {
                Log.v(TAG, "refreshPassenger", e);
            }
        });

    }


    /**
     * The write and the onDone(true) callback both run on the diskIO thread, not the caller's.
     */
    public void insertPassenger(PassengerV2 passenger, OnDone onDone) {
        mAppExecutors.diskIO().execute(() -> {
            mDatabase.passengerDao().insertPassenger(createPassengerEntity(passenger));
            onDone.dateRepositoryDone(true);
        });
    }

    /**
     * Clears the default flag on stored rows first and then saves this entity with the flag set,
     * so the old default does not survive the update.
     */
    public void updateDefaultPaymentMethod(final PaymentMethodEntity paymentMethodEntity) {
        mAppExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                mDatabase.paymentMethodDao().clearDefault();
                paymentMethodEntity.setDefault(true);
                mDatabase.paymentMethodDao().updatePaymentMethod(paymentMethodEntity);

            }
        });

    }

    /**
     * Callback for insertPassenger, called on the disk executor thread.
     */
    public interface OnDone {
        void dateRepositoryDone(boolean b);
    }

    /**
     * Profiles arrive in the same passenger response, so this starts the passenger refresh.
     */
    public LiveData<List<PassengerProfileEntity>> loadPassengerProfiles() {
        refreshPassengerIfNeeded();
        return mDatabase.passengerProfileDao().loadPassengerProfiles();

    }

    public LiveData<List<PromotionEntity>> loadPromotions() {
        refreshPromotions();
        return mDatabase.promotionsDao().loadPromotions();
    }

    private void refreshPromotions() {
        mAppExecutors.networkIO().execute(() -> {
            refreshPromotionsSync();
        });

    }

    /**
     * A null data list keeps the stored promotions; otherwise every row is deleted and replaced by
     * the new list.
     */
    private void refreshPromotionsSync() {
        try {
            Call<PromotionsResponseBodyV2> call = mRestClient.api.promotions();
            Response<PromotionsResponseBodyV2> response = call.execute();
            if (response.isSuccessful()) {
                if (response.body().getData() != null) {
                    List<PromotionEntity> promotionEntities = createPromotionsEntities(response.body().getData());
                    mDatabase.promotionsDao().deleteAll();
                    mDatabase.promotionsDao().insertAll(promotionEntities);
                }
            } else if (response.code() == 401) {
                setShouldLogin(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps isActive to enabled, placementId to placement and description to the promotion text.
     */
    private List<PromotionEntity> createPromotionsEntities(ArrayList<PromotionV2> data) {
        List<PromotionEntity> entities = new ArrayList<>();
        for (PromotionV2 promotion : data) {
            PromotionEntity promotionEntity = new PromotionEntity();
            promotionEntity.setId(promotion.id);
            promotionEntity.setEnabled(promotion.isActive);
            promotionEntity.setPlacement(promotion.placementId);
            promotionEntity.setPromotionText(promotion.description);
            entities.add(promotionEntity);
        }
        return entities;

    }

    /**
     * Makes up to 3 attempts and stops at the first success or when 180 s have passed. Each failed
     * attempt is followed by a 4 s sleep, so three failures spend 12 s sleeping plus request time.
     * The deadline is checked only after a failure, so one slow request can run past it.
     */
    public void refreshPaymentMethodsWithRetries() {
        mAppExecutors.networkIO().execute(() -> {
            long endTry = System.currentTimeMillis() + 180000;
            int numTries = 3;
            boolean success = false;
            for (int i = 0; i < numTries; i++) {
                success = refreshPaymentMethodTry();
                if (success) {
                    break;
                } else if (endTry < System.currentTimeMillis()) {
                    break;
                }
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Success requires a valid response with at least one method. An empty list is still stored
     * and posts preloaded true, yet it returns false so the caller tries again.
     */
    private boolean refreshPaymentMethodTry() {
        boolean success = false;
        try {
            Call<PaymentMethodsResponseBody> call = mRestClient.api.paymentMethods();
            Response<PaymentMethodsResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                try {
                    // A failed check skips the store and posts preloaded false.
                    PaymentMethodV2.checkData(response.body().getData());
                    List<PaymentMethodEntity> paymentMethods = createPaymentMethodEntities(response.body().getData());
                    if (paymentMethods.size() > 0) {
                        success = true;
                    }

                    addPaymentMethodsSync(paymentMethods);
                    setPaymentMethodPreLoded(true);


                } catch (DataCheckException e) {
                    setPaymentMethodPreLoded(false);
                    e.printStackTrace();
                }
            } else if (response.code() == 401) {
                setPaymentMethodPreLoded(false);
                setShouldLogin(true);
            }
        } catch (IOException e) {
            setPaymentMethodPreLoded(false);
            e.printStackTrace();
        }
        return success;
    }

    @NonNull
    private static PassengerEntity createPassengerEntity(PassengerV2 body) {
        PassengerEntity passengerEntity;
        passengerEntity = new PassengerEntity();
        passengerEntity.setCity(body.city);
        passengerEntity.setDateOfBirth(body.dateOfBirth);
        passengerEntity.setEmail(body.email);
        passengerEntity.setFirstName(body.firstName);
        passengerEntity.setLastName(body.lastName);
        passengerEntity.setHouseNumber(body.houseNumber);
        passengerEntity.setOneSignalPlayerId(body.oneSignalPlayerId);
        passengerEntity.setPhone(body.phone);
        passengerEntity.setPhoneCountryCode(body.phoneCountryCode);
        passengerEntity.setStreetAddress(body.streetAddress);
        passengerEntity.setPhotoUrl(body.photoUrl);
        passengerEntity.setZip((body.zip));
        return passengerEntity;
    }

    /**
     * entityProfileId becomes the row id while profileId is stored separately; each profile's
     * status must be non-null, because its fields are copied into a new Status.
     */
    private static List<PassengerProfileEntity> createPassengerProfiles(ArrayList<PassengerProfileV2> profiles) {
        List<PassengerProfileEntity> passengerProfileEntities = new ArrayList<>();
        for (PassengerProfileV2 profile : profiles) {
            PassengerProfileEntity passengerProfileEntity = new PassengerProfileEntity();
            passengerProfileEntity.setId(profile.entityProfileId);
            passengerProfileEntity.setCreatedAt(profile.createdAt);
            passengerProfileEntity.setUpdatedAt(profile.updatedAt);
            passengerProfileEntity.setValidFrom(profile.validFrom);
            passengerProfileEntity.setValidUntil(profile.validUntil);
            passengerProfileEntity.setProfileId(profile.profileId);
            passengerProfileEntity.setProfileName(profile.profileName);
            passengerProfileEntity.setRequestData(profile.requestData);
            PassengerProfileEntity.Status status = new PassengerProfileEntity.Status();
            status.description = profile.status.description;
            status.name = profile.status.name;
            passengerProfileEntity.setStatus(status);
            passengerProfileEntities.add(passengerProfileEntity);
        }
        return passengerProfileEntities;

    }

    /**
     * Same pattern as loadPassenger: the stored rows are returned now and a single fetch starts in
     * the background.
     */
    public LiveData<List<PaymentMethodEntity>> loadPaymentMethods() {
        refreshPaymentMethods();
        return mDatabase.paymentMethodDao().loadPaymentMethods();
    }

    public void refreshPaymentMethods() {
        mAppExecutors.networkIO().execute(() -> {
            refreshPaymentMethodsSync();
        });

    }

    /**
     * Single-attempt variant of refreshPaymentMethodTry that runs on the calling thread; here an
     * empty list still counts as preloaded.
     */
    public void refreshPaymentMethodsSync() {
        try {
            Call<PaymentMethodsResponseBody> call = mRestClient.api.paymentMethods();
            Response<PaymentMethodsResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                try {
                    PaymentMethodV2.checkData(response.body().getData());
                    addPaymentMethodsSync(createPaymentMethodEntities(response.body().getData()));
                    setPaymentMethodPreLoded(true);

                } catch (DataCheckException e) {
                    setPaymentMethodPreLoded(false);
                    e.printStackTrace();
                }
            } else if (response.code() == 401) {
                setPaymentMethodPreLoded(false);
                setShouldLogin(true);
            }
        } catch (IOException e) {
            setPaymentMethodPreLoded(false);
            e.printStackTrace();
        }
    }

    /**
     * The (int) cast keeps the low 32 bits of the server id, and every entry needs a non-null
     * cardIssuer.
     */
    private static List<PaymentMethodEntity> createPaymentMethodEntities(ArrayList<PaymentMethodV2> data) {
        List<PaymentMethodEntity> paymentMethodEntities = new ArrayList<>();
        for (PaymentMethodV2 paymentMethod : data) {
            PaymentMethodEntity paymentMethodEntity = new PaymentMethodEntity();
            paymentMethodEntity.setDefault(paymentMethod.isDefault);
            paymentMethodEntity.setPaymentMethodTypeId(paymentMethod.paymentMethodTypeId);
            paymentMethodEntity.setPublicIdentifier(paymentMethod.publicIdentifier);
            paymentMethodEntity.setId((int) paymentMethod.id);
            PaymentMethodEntity.CardIssuer issuer = new PaymentMethodEntity.CardIssuer();
            issuer.cardInternalName = paymentMethod.cardIssuer.cardInternalName;
            paymentMethodEntity.setCardIssuer(issuer);
            paymentMethodEntities.add(paymentMethodEntity);
        }
        return paymentMethodEntities;
    }

    public void addPaymentMethodsSync(List<PaymentMethodEntity> data) {
        // Passes the new rows and a cutoff 10 s in the past to deleteInsertAll; a call at 100000
        // ms passes 90000.
        long timeBefore = System.currentTimeMillis() - 10000;
        mDatabase.paymentMethodDao().deleteInsertAll(data, timeBefore);
    }

    /**
     * Inserts one method on diskIO and leaves the other rows and the preloaded flag alone.
     */
    public void addPaymentMethod(PaymentMethodEntity paymentMethod) {
        mAppExecutors.diskIO().execute(() -> {
            mDatabase.paymentMethodDao().insert(paymentMethod);
        });
    }

    /**
     * postValue lets network threads set the flag; observers receive the value on the main thread.
     */
    private void setPaymentMethodPreLoded(boolean preLoded) {
        mIsPaymentMethodPreloaded.postValue(preLoded);

    }

    public LiveData<Boolean> getPaymentMethodPreLoded() {
        return mIsPaymentMethodPreloaded;
    }

    /**
     * Takes the class lock that getInstance uses, so a concurrent getInstance either returns the
     * old instance or builds a new one after the reset.
     */
    public synchronized void clearRepository(Context context) {
        synchronized (DataRepository.class) {
            mDatabase.clearDatabase(context);
            sInstance = null;
        }
    }

    public void setShouldLogin(boolean shouldLogin) {
        mShouldLogin.postValue(shouldLogin);
    }
    public LiveData<Boolean> getShouldLogin() {
        return mShouldLogin;
    }

    /**
     * Blocks on call.execute, so it must be called off the main thread; a 401 raises the login
     * flag.
     */
    public void getBusStations(Double latitude, Double longitude) {
        try {
            Call<BusStationsResponseBodyV2> call = mRestClient.api.getBusStations(latitude,longitude);
            Response<BusStationsResponseBodyV2> response = call.execute();
            if (response.isSuccessful()) {
                if (response.body()!=null) {
                    response.body().getData();
                }

            } else if (response.code() == 401) {
                setShouldLogin(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
