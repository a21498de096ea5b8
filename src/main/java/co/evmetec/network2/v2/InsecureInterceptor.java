package co.evmetec.network2.v2;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the versioned Accept and the language headers to the requests sent before the user has a
 * token (the login calls). Unlike SecureInterceptor it sends no Authorization header.
 */
class InsecureInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request newRequest = chain.request().newBuilder()
                .header(HeadersV2.DINJO_HEADER_NAME, String.format(Locale.ENGLISH, HeadersV2.DINJO_HEADER_FORMAT, "v1"))
                .header(HeadersV2.LANGUAGE_HEADER, languageCode())
                .build();

        return chain.proceed(newRequest);
    }

    /**
     * The default locale as language_COUNTRY, with the obsolete Java codes iw, in and ji given as
     * he, id and yi (a Hebrew, Israel locale gives "he_IL").
     */
    private String languageCode() {
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        switch (lang) {
            case "iw":
                lang = "he";
                break;
            case "in":
                lang = "id";
                break;
            case "ji":
                lang = "yi";
                break;
        }
        String country = loc.getCountry();
        return country.isEmpty() ? lang : lang + "_" + country;
    }
}
