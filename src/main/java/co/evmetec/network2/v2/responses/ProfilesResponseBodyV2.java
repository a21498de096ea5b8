/*
 * Reply envelope whose data is a list of ProfileV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.ProfileV2;

import java.util.ArrayList;

public class ProfilesResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<ProfileV2>> {
}
