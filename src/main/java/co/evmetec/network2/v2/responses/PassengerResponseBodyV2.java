/*
 * Reply envelope carrying one PassengerV2 object in its data field.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PassengerV2;

public class PassengerResponseBodyV2 extends EvmeTecResponseBodyV2<PassengerV2> {
}
