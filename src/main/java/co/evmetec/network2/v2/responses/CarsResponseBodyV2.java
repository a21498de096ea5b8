/*
 * Reply envelope whose data field is a list of CarV2.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.CarV2;

import java.util.ArrayList;

public class CarsResponseBodyV2 extends EvmeTecResponseBodyV2<ArrayList<CarV2>> {
}
