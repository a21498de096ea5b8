/*
 * ResponseBodyV1 typed so that its payload is a single TravelV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.models.TravelV1;

public class TravelResponseBodyV1 extends ResponseBodyV1<TravelV1> { }
