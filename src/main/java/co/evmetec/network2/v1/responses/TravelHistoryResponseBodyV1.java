/*
 * ResponseBodyV1 typed so that its payload is deserialized as a TravelHistorySearchResultsV1
 * result.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.TravelHistorySearchResultsV1;

public class TravelHistoryResponseBodyV1 extends ResponseBodyV1<TravelHistorySearchResultsV1> {}
