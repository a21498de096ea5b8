/*
 * Reply envelope whose data is a list of StorePlanV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.StorePlanV2;

import java.util.ArrayList;

public class StorePlansResponseBody extends EvmeTecResponseBodyV2<ArrayList<StorePlanV2>> {
}
