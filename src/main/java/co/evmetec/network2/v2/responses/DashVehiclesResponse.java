/*
 * Reply envelope whose data is an array of v1 DashVehicle models.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v1.models.DashVehicle;

public class DashVehiclesResponse extends EvmeTecResponseBodyV2<DashVehicle[]> {
}
