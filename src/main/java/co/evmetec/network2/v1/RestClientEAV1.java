/*
 * Subclass of AbsRectClientV1 that passes the context and the first flavor settings URL to the
 * superclass constructor and exposes EvmeTecApiEAV1 from the inherited retrofit. One instance is
 * cached statically until resetClient().
 */
package co.evmetec.network2.v1;

import android.content.Context;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;

/**
 * Client for EvmeTecApiEAV1 that uses fixed credentials instead of the ones in SecureStorageV2.
 */
public class RestClientEAV1 extends AbsRectClientV1 {
    private static final String TAG = "RestClientV1";

    /**
     * Field initializers run after super(...) returns, so retrofit must already be set by the
     * superclass constructor.
     */
    public EvmeTecApiEAV1 apiInterface = retrofit.create(EvmeTecApiEAV1.class);


    private static RestClientEAV1 restClient;


    /**
     * The context is ignored and no storage is read, so this override never throws
     * CredentialException.
     */
    @Override
    SecureStorageV2.CredentialsV1 getCredentialsV1(Context context) throws CredentialException {
        return new SecureStorageV2.CredentialsV1("", "1234567", null);
    }

    protected RestClientEAV1(final Context context, String restUrl) throws CredentialException {
        super(context, restUrl);
    }

    /**
     * The URL is read only when the instance is first created.
     */
    public static RestClientEAV1 getClient(Context context) throws CredentialException {
        if (restClient == null) {
            String url = AppLaunchBase.getInstance(context).getFlavorSettings().getUrl();
            restClient = new RestClientEAV1(context, url);
        }

        return restClient;
    }

    public static void resetClient() {
        restClient = null;
    }

}
