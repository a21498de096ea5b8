/*
 * Empty class with no fields, so deserializing into it keeps no data.
 */
package co.evmetec.network2.v1.responses;

public class DashAgenciesResponseBody {
}
