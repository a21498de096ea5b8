/*
 * Reply envelope whose data is a list of BusStationV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.BusStationV2;

import java.util.ArrayList;

public class BusStationsResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<BusStationV2>> {
}
