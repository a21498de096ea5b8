/*
 * ResponseBodyV1 whose payload maps Long keys, parsed from the JSON object keys, to lists of
 * RouteStopV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.RouteStopV1;

import java.util.HashMap;
import java.util.List;

public class RouteStopsResponseBodyV1 extends ResponseBodyV1<HashMap<Long, List<RouteStopV1>>> {}
