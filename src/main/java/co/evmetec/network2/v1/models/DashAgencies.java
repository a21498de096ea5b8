/*
 * Empty class that declares only the type, with no fields or methods.
 */
package co.evmetec.network2.v1.models;

public class DashAgencies {
}
