/*
 * Reply envelope carrying a single PlanV2 as its data.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PlanV2;

public class PlanResponse extends EvmeTecResponseBodyV2<PlanV2> {
}
