/*
 * Reply envelope whose data is a list of TravelHistoryV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.TravelHistoryV2;

import java.util.ArrayList;

public class TravelHistoryResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<TravelHistoryV2>>{
}
