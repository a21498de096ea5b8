/*
 * Reply envelope whose data is a list of PaymentMethodV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PaymentMethodV2;

import java.util.ArrayList;

public class PaymentMethodsResponseBody extends EvmeTecResponseBodyV2<ArrayList<PaymentMethodV2>> {
}
