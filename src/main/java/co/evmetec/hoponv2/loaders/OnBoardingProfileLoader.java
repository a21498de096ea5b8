/*
 * Runs the same three blocking requests as MyProfileLoader (profiles filtered by "Passenger", all
 * passenger profiles and the current account) and packs them into an OnBoardingProfileResponses.
 * It also caches the account data for seven days under keyPassenger when that call succeeds.
 * Success requires all three calls to succeed, and any 401 sets isUnAuthorized. The account's
 * error body takes precedence over the others.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.responses.PassengerProfilesResponse;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class OnBoardingProfileLoader extends AsyncTaskLoader<OnBoardingProfileLoader.OnBoardingProfileResponses> {


    public OnBoardingProfileLoader(Context context) {
        super(context);
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public OnBoardingProfileResponses loadInBackground() {
        OnBoardingProfileResponses responses = new OnBoardingProfileResponses();

        try {
            responses.profileResponse = RestClientV2.getClient(getContext()).api.profiles("Passenger").execute();
            responses.passengerProfilesResponse = RestClientV2.getClient(getContext()).api.passengerProfiles(null).execute();
            // The requests run one after another, so an IOException on any of them skips the rest
            // and leaves the later fields null.
            responses.passengerResponse = RestClientV2.getClient(getContext()).api.me().execute();


            if (responses.profileResponse.errorBody() != null) {
                responses.errorBody = responses.profileResponse.errorBody();
            }

            // Validation and caching need a body, which a Retrofit response has only when it is
            // successful.
            if (responses.passengerResponse.isSuccessful()) {
                responses.passengerResponse.body().getData().checkData();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 7);
                // Only the account data object is stored, not the full response, and it expires
                // seven days from now. An exception here is caught below and leaves both flags
                // false even though all three responses are set.
                HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).syncPutInCache("keyPassenger", calendar.getTime(), responses.passengerResponse.body().getData());
            }

            if (responses.passengerProfilesResponse.errorBody() != null) {
                responses.errorBody = responses.passengerProfilesResponse.errorBody();
            }
            if (responses.passengerResponse.errorBody() != null) {
                // Error bodies are overwritten in request order, so the last failing call wins.
                // When all three succeed, errorBody stays null.
                responses.errorBody = responses.passengerResponse.errorBody();
            }

            responses.isSuccessful = responses.profileResponse.isSuccessful() && responses.passengerProfilesResponse.isSuccessful() && responses.passengerResponse.isSuccessful();
            responses.isUnAuthorized = responses.profileResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED|| responses.passengerProfilesResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED || responses.passengerResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED;

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            responses.exception = e;
        } catch (Exception e) {
            // Other exceptions are only logged; exception stays null and isSuccessful stays false.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        return responses;
    }

    public static class OnBoardingProfileResponses {

        public Response<ProfilesResponseBodyV2> profileResponse;

        public ResponseBody errorBody ;

        public boolean isSuccessful = false;

        public boolean isUnAuthorized = false;

        public Response<PassengerProfilesResponse> passengerProfilesResponse;

        public Response<PassengerResponseBodyV2> passengerResponse;

        public Exception exception;
    }
}
