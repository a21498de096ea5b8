/*
 * ResponseBodyV1 typed so that its payload is deserialized as a BikeTravelsListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.bikes.BikeTravelsListV1;

public class BikeTravelsResponseBodyV1 extends ResponseBodyV1<BikeTravelsListV1 > {

}
