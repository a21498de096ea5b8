/*
 * Reply envelope whose data is a list of PassengerProfileV2 entries, one per element.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PassengerProfileV2;

import java.util.ArrayList;

public class PassengerProfilesResponse extends EvmeTecResponseBodyV2<ArrayList<PassengerProfileV2>> {
}
