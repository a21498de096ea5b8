/*
 * Binds the generic response body so its data is one DashVehicle.
 */
package co.evmetec.network2.vdash.responses;

import co.evmetec.network2.v1.models.DashVehicle;
import co.evmetec.network2.v2.responses.EvmeTecResponseBodyV2;

public class DashVehicleResponseBody extends EvmeTecResponseBodyV2<DashVehicle> {}
