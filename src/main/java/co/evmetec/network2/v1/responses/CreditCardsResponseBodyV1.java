/*
 * ResponseBodyV1 typed so that its payload is deserialized as a CreditCardsListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.CreditCardsListV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class CreditCardsResponseBodyV1 extends ResponseBodyV1<CreditCardsListV1> { }
