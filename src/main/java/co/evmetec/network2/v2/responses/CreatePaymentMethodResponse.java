/*
 * Reply envelope whose data Gson maps to one PaymentMethodProceed object.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PaymentMethodProceed;

public class CreatePaymentMethodResponse extends EvmeTecResponseBodyV2<PaymentMethodProceed> {
}
