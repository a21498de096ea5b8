/*
 * Dash response whose data field is deserialized as a DashLogin.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.models.DashLogin;

public class DashLoginResponseBody extends DashResponseBody<DashLogin> {
}
