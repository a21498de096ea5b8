/*
 * Fetches profiles filtered by "Passenger", the passenger profiles and the current account in
 * three sequential blocking calls, and combines them in a MyProfileResponses. Success needs all
 * three to succeed, and a 401 on any one marks the result unauthorized. When several calls fail,
 * the last non-null error body in request order is the one kept. Nothing is cached.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.responses.PassengerProfilesResponse;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class MyProfileLoader extends AsyncTaskLoader<MyProfileLoader.MyProfileResponses> {


    public MyProfileLoader(Context context) {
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
    public MyProfileResponses loadInBackground() {
        MyProfileResponses responses = new MyProfileResponses();

        try {
            // If any call throws, the later response fields stay null and both flags keep their
            // false defaults.
            responses.profileResponse = RestClientV2.getClient(getContext()).api.profiles("Passenger").execute();
            responses.passengerProfilesResponse = RestClientV2.getClient(getContext()).api.passengerProfiles(null).execute();
            responses.passengerResponse = RestClientV2.getClient(getContext()).api.me().execute();


            if (responses.profileResponse.errorBody() != null) {
                responses.errorBody = responses.profileResponse.errorBody();
            }

            // Only a successful account response is validated, since a Retrofit response has no
            // body otherwise.
            if (responses.passengerResponse.isSuccessful()) {
                responses.passengerResponse.body().getData().checkData();
            }

            if (responses.passengerProfilesResponse.errorBody() != null) {
                responses.errorBody = responses.passengerProfilesResponse.errorBody();
            }
            // This check comes last, so the account's error body wins: with profiles 500 and
            // account 401, errorBody holds the account's body.
            if (responses.passengerResponse.errorBody() != null) {
                responses.errorBody = responses.passengerResponse.errorBody();
            }

            responses.isSuccessful = responses.profileResponse.isSuccessful() && responses.passengerProfilesResponse.isSuccessful() && responses.passengerResponse.isSuccessful();
            // Example: codes 200, 200 and 401 give isSuccessful false and isUnAuthorized true.
            responses.isUnAuthorized = responses.profileResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED|| responses.passengerProfilesResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED || responses.passengerResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED;

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            responses.exception = e;
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        return responses;
    }

    /**
     * Public fields filled by loadInBackground; the raw Retrofit responses are kept so callers can
     * read their codes and bodies.
     */
    public static class MyProfileResponses {

        public Response<ProfilesResponseBodyV2> profileResponse;

        public ResponseBody errorBody ;

        public boolean isSuccessful = false;

        public boolean isUnAuthorized = false;

        public Response<PassengerProfilesResponse> passengerProfilesResponse;

        public Response<PassengerResponseBodyV2> passengerResponse;

        public Exception exception;
    }
}
