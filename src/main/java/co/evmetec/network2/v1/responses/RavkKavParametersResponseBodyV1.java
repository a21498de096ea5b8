/*
 * ResponseBodyV1 typed so that its payload is deserialized as a RavkavParametersContainerV1
 * object.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.RavkavParametersContainerV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class RavkKavParametersResponseBodyV1 extends ResponseBodyV1<RavkavParametersContainerV1> { }
