/*
 * Reply envelope whose data holds a list of PlanV2 objects.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PlanV2;

import java.util.ArrayList;

public class PlansResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<PlanV2>> {
}
