/*
 * Reply envelope carrying a single StorePlanV2 as its data.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.StorePlanV2;

public class StorePlanResponseBody extends EvmeTecResponseBodyV2<StorePlanV2> {
}
