/*
 * Binds the generic response body so its data is a single ValidationDash record.
 */
package co.evmetec.network2.vdash.responses;

import co.evmetec.network2.v2.responses.EvmeTecResponseBodyV2;
import co.evmetec.network2.vdash.models.ValidationDash;

public class ValidationResponseBodyDash extends EvmeTecResponseBodyV2<ValidationDash> {
}
