/*
 * ResponseBodyV1 typed so that its payload is deserialized as a StationsListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.StationsListV1;

public class BikeStationsResponseBodyV1 extends ResponseBodyV1<StationsListV1> {
}
