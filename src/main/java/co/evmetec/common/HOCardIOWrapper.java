/*
 * Holds one static card-scanning proxy that the app installs with init. getCardIOProxy falls back
 * to a stub returning null for both the result and the scan intent, so callers must handle null.
 */
package co.evmetec.common;

import android.content.Context;
import android.content.Intent;

public class HOCardIOWrapper {

    private static CardIOProxy sCardIOProxy;
    /**
     * Becomes true only through init, and stays true even when init receives null.
     */
    public static boolean isSet;

    public interface CardIOProxy{
        CreditCardResult getCreditCardResult(Intent result);
        Intent getScanCardIntent(Context context);
    }

    public static void init(CardIOProxy cardIOProxy){
        HOCardIOWrapper.sCardIOProxy = cardIOProxy;
        isSet = true;
    }

    public static CardIOProxy getCardIOProxy() {
        if (sCardIOProxy == null) {
            sCardIOProxy = new CardIOProxy() {
                @Override
                public CreditCardResult getCreditCardResult(Intent result) {
                    return null;
                }

                @Override
                public Intent getScanCardIntent(Context context) {
                    return null;
                }
            };
        }
        return sCardIOProxy;
    }
}
