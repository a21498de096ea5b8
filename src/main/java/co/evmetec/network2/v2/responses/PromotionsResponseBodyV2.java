/*
 * Reply envelope whose data is a list of PromotionV2 entries.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PromotionV2;

import java.util.ArrayList;

public class PromotionsResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<PromotionV2>> {
}
