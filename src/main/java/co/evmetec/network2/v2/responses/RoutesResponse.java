/*
 * Reply envelope whose data is a list of RouteV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.RouteV2;

import java.util.ArrayList;

public class RoutesResponse extends EvmeTecResponseBodyV2<ArrayList<RouteV2>> {
}
