/*
 * Subclass of AbsRectClientV1 that passes the context and the first flavor settings URL to the
 * superclass constructor and exposes EvmeTecApiV1 from the inherited retrofit. One instance is
 * cached statically until resetClient().
 */
package co.evmetec.network2.v1;

import android.content.Context;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;

/**
 * Client for EvmeTecApiV1 that signs with the credentials held in SecureStorageV2.
 */
public class RestClientV1 extends AbsRectClientV1 {
    private static final String TAG = "RestClientV1";

    /**
     * Initialized after the superclass constructor returns, so it depends on retrofit being set
     * there.
     */
    public EvmeTecApiV1 apiInterface = retrofit.create(EvmeTecApiV1.class);

    private static RestClientV1 restClient;


    @Override
    SecureStorageV2.CredentialsV1 getCredentialsV1(Context context) throws CredentialException {
        // Can throw CredentialException, which then propagates out of getClient and leaves the
        // cache empty.
        return SecureStorageV2.getInstance(context).getCredentialsV1();
    }

    protected RestClientV1(final Context context, String restUrl) throws CredentialException {
        super(context, restUrl);
    }

    /**
     * The URL is read only on first creation, so a changed URL needs resetClient() first.
     */
    public static RestClientV1 getClient(Context context) throws CredentialException {
        if (restClient == null) {
            String url = AppLaunchBase.getInstance(context).getFlavorSettings().getUrl();
            restClient = new RestClientV1(context, url);
        }

        return restClient;
    }

    public static void resetClient() {
        restClient = null;
    }
}
