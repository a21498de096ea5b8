/*
 * Passes a fixed protocol and host to FlavorSettings2; AppLaunchBase uses it for
 * Flavor_DASH_PRODUCTION.
 */
package co.evmetec.data;

public class DashProductionFlavor extends FlavorSettings2
{
    private static final String PROTOCOL = "http://";
    private static final String BASE_URL = "backoffice-prod.example";

    public DashProductionFlavor()
    {
        super(PROTOCOL,BASE_URL);
    }
}
