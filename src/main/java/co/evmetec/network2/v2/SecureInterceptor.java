/*
 * Rewrites every outgoing OkHttp request with an Authorization token, a versioned Accept type and
 * an Accept-Language built from the device locale. When constructed with mock code 22 or 12, it
 * first offers the rewritten request to a mock generator. A non-null mock response is returned in
 * place of the network call. The token can be replaced at any time through setToken and is read
 * fresh on each intercept.
 */
package co.evmetec.network2.v2;

import android.content.Context;

import co.evmetec.network2.v2.responses.AbsMockResponseGenerator;
import co.evmetec.network2.v2.responses.BVGMockResponseGenerator;
import co.evmetec.network2.v2.responses.DPMHKMockResponseGenerator;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class SecureInterceptor implements Interceptor {
    private final Context context;
    //AbsMockResponseGenerator for testing some responses without backend
    private final AbsMockResponseGenerator mockResponseGenerator;
    /**
     * Not final: setToken replaces it, and intercept reads the current value per request.
     */
    private String token;

    public SecureInterceptor(Context context, String token, int mockValue) {
        this.token = token;
        this.context = context;

        // Only codes 22 and 12 select a generator; any other value leaves it null, so every
        // request goes to the network.
        switch (mockValue) {
            case 22:
                mockResponseGenerator = new DPMHKMockResponseGenerator(context);
                break;
            case 12:
                mockResponseGenerator = new BVGMockResponseGenerator(context);
                break;
            default:
                mockResponseGenerator = null;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // header() replaces any existing value of the same name. For token "abc" this sends "Token
        // abc" and Accept "application/vnd.evmetec.v1+json".
        Request newRequest1 = chain.request().newBuilder()
                .header("Authorization", String.format(Locale.ENGLISH, "Token %s", token))
                .header("Accept", String.format(Locale.ENGLISH, "application/vnd.evmetec.%s+json", "v1"))
                .header("Accept-Language", convertOldISOCodes())
                .build();

        // A generator that returns null for this request lets it fall through to the real network
        // call.
        if (null != mockResponseGenerator) {
            Response response = mockResponseGenerator.createMockResponse(newRequest1);
            if (null != response) {
                return response;
            }
        }

        return chain.proceed(newRequest1);
    }

    /**
     * Maps the legacy codes Java reports for Hebrew, Indonesian and Yiddish to current ones. For
     * example, iw_IL gives "he_IL", and a locale "en" with no country gives "en".
     */
    private String convertOldISOCodes() {

        // handle obsolete locale codes
        Locale loc = Locale.getDefault();

        String lang = loc.getLanguage();
        String localeCode = "";

        switch (lang) {
            case "iw":
                // Hebrew 		iw -> he
                localeCode += "he";
                break;
            case "in":
                // Indonesian 	in -> id
                localeCode += "id";
                break;
            case "ji":
                // Yiddish 		ji -> yi
                localeCode += "yi";
                break;
            default:
                localeCode = lang;
        }

        String ret;
        String country = loc.getCountry();

        // An empty country leaves the bare language code with no underscore.
        if (country != null && !country.isEmpty()) {
            ret = localeCode + "_" + country;
        } else {
            ret = localeCode;
        }

        return ret;
    }


    public void setToken(String token) {
        this.token = token;
    }
}
