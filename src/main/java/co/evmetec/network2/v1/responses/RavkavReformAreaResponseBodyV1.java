/*
 * ResponseBodyV1 typed so that its payload is deserialized as a RavkavReformAreaV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.RavkavReformAreaV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class RavkavReformAreaResponseBodyV1 extends ResponseBodyV1<RavkavReformAreaV1> {

}
