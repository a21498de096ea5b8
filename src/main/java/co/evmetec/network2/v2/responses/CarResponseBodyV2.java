/*
 * Reply envelope carrying a single CarV2 object as its data.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.CarV2;

public class CarResponseBodyV2 extends EvmeTecResponseBodyV2<CarV2> {
}
