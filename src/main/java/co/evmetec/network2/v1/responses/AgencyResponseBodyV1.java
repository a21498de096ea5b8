/*
 * ResponseBodyV1 typed so that its payload is deserialized as an AgenciesListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.AgenciesListV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class AgencyResponseBodyV1 extends ResponseBodyV1<AgenciesListV1> {
}
