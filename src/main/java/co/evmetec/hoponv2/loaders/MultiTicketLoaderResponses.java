/*
 * Plain result holder for the multi-ticket loaders, carrying success and 401 flags, the fetched
 * profiles and cars bodies, a parsed error and any caught exception.
 */
package co.evmetec.hoponv2.loaders;

import co.evmetec.network2.v2.responses.CarsResponseBodyV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

public class MultiTicketLoaderResponses {

    public boolean isSuccessful;

    public boolean isUnauthorized;

    public ProfilesResponseBodyV2 profilesResponseBody;

    public CarsResponseBodyV2 carsResponseBody;

    public HOErrorResponse error;

    public Exception exception;

    public MultiTicketLoaderResponses(boolean isSupportVehicle) {
        // The loader without vehicles passes false here and never fills carsResponseBody.
        supportVehicle = isSupportVehicle;
    }

    public boolean supportVehicle;
}
