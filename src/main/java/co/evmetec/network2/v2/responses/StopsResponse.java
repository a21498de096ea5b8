/*
 * Reply envelope whose data is a list of StopV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.StopV2;

import java.util.ArrayList;

public class StopsResponse extends EvmeTecResponseBodyV2<ArrayList<StopV2>> {
}
