/*
 * ResponseBodyV1 typed so that its payload is deserialized as an AcademiesListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.AcademiesListV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class AcademiesResponseBodyV1 extends ResponseBodyV1<AcademiesListV1> {

}
