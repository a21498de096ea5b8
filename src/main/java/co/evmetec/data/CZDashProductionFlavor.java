/*
 * Passes a fixed protocol and host to FlavorSettings2; AppLaunchBase uses it for
 * Flavor_CZ_DASH_PRODUCTION.
 */
package co.evmetec.data;

public class CZDashProductionFlavor extends FlavorSettings2
{
    private static final String PROTOCOL = "http://";
    private static final String BASE_URL = "backoffice-prod.example";

    public CZDashProductionFlavor()
    {
        super(PROTOCOL,BASE_URL);
    }

}
