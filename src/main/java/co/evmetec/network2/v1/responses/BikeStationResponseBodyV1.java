/*
 * ResponseBodyV1 typed so that its payload is a single BikeStationV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.bikes.BikeStationV1;

public class BikeStationResponseBodyV1 extends ResponseBodyV1<BikeStationV1> {
}
