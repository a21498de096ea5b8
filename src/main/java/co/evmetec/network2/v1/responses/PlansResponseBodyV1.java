/*
 * ResponseBodyV1 typed so that its payload is deserialized as a PlansListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.PlansListV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class PlansResponseBodyV1 extends ResponseBodyV1<PlansListV1> { }
