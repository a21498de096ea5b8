/*
 * Binds the generic response body so its data is a list of VehicleTypeDash entries.
 */
package co.evmetec.network2.vdash.responses;

import co.evmetec.network2.v2.responses.EvmeTecResponseBodyV2;
import co.evmetec.network2.vdash.models.VehicleTypeDash;

import java.util.ArrayList;

public class VehicleTypeResponseBodyDash extends EvmeTecResponseBodyV2<ArrayList<VehicleTypeDash>> {}
