/*
 * ResponseBodyV1 typed so that its payload is deserialized as an UnlockBikeV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.UnlockBikeV1;

public class UnlockBikeResponseBodyV1 extends ResponseBodyV1<UnlockBikeV1> {}
