/*
 * ResponseBodyV1 typed so that its payload is deserialized as an UploadLinksListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.UploadLinksListV1;

public class UploadLinksResponseBodyV1 extends ResponseBodyV1<UploadLinksListV1> {

}
