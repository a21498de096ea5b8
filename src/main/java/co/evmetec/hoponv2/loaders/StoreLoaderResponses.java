/*
 * Result of a store load whose success and 401 state are derived on demand from the raw responses.
 * The cars response is counted only when supportVehicle is true.
 */
package co.evmetec.hoponv2.loaders;

import co.evmetec.network2.v2.responses.CarsResponseBodyV2;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import java.io.IOException;

import retrofit2.Response;

public class StoreLoaderResponses {

    public boolean supportVehicle;

    public IOException ioException;

    public StoreLoaderResponses(boolean isVehicleSupport) {
        supportVehicle = isVehicleSupport;
    }

    public Response<StorePlansResponseBody> storePlansResponse;

    public Response<CarsResponseBodyV2> carsResponse;


    public boolean isSuccessful() {
        boolean success = false;
        if ((storePlansResponse != null && storePlansResponse.isSuccessful())) {
            success = true;
        }

        // Example: with supportVehicle true, store 200 and cars null give false; with
        // supportVehicle false, the cars response is ignored.
        if (supportVehicle) {
            if (success && (carsResponse != null && carsResponse.isSuccessful()))
                success = true;
            else
                success = false;
        }

        return success;
    }

    public boolean isUnauthorized() {

        boolean result = false;
        // A null response never counts as unauthorized, and a 401 on any counted response is
        // enough.
        if (storePlansResponse != null && storePlansResponse.code() == 401) {
            result = true;
        }

        if (supportVehicle) {
            if (carsResponse != null && carsResponse.code() == 401)
                result = true;
        }

        return result;
    }

}
