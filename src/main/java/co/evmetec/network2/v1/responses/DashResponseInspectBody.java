/*
 * Dash response whose data field is deserialized as a DashInspect.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.models.DashInspect;

public class DashResponseInspectBody extends DashResponseBody<DashInspect> {
}
