/*
 * Integer flavor codes as interface constants, which are implicitly static and final; the values
 * are not contiguous.
 */
package co.evmetec.data;

public interface ProductionCode {
    // Codes identifying the different flavors.

    int Flavor_PRODUCTION = 0;
    int Flavor_QA = 1;
    int Flavor_DEV = 2;
    int Flavor_MOCKS = 3;
    int Flavor_DASH_PRODUCTION = 101;
    int Flavor_DASH_DEV = 103;
    int Flavor_CZ_DASH_PRODUCTION = 301;
}
