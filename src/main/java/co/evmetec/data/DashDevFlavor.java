/*
 * Passes a fixed protocol and host to FlavorSettings2; AppLaunchBase uses it for Flavor_DASH_DEV.
 */
package co.evmetec.data;

public class DashDevFlavor extends FlavorSettings2
{
    private static final String PROTOCOL = "http://";
    private static final String BASE_URL = "backoffice-test.example";

    public DashDevFlavor()
    {
        super(PROTOCOL,BASE_URL);
    }

}
