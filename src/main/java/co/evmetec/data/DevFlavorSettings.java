/*
 * Gives FlavorSettings the dev protocol, host, API version and client type, which getUrl joins
 * with the region. It also sets its own payment terminal settings and card write address.
 * AppLaunchBase picks it for Flavor_DEV.
 */
package co.evmetec.data;

class DevFlavorSettings extends FlavorSettings
{
    private static final String PROTOCOL = "https://";
    private static final String BASE_URL = "api-dev.example";
    private static final String API_VERSION = "/v0.15";
    private static final String CLIENT_TYPE = "/1";
    public DevFlavorSettings()
    {
        super(PROTOCOL, BASE_URL,API_VERSION, CLIENT_TYPE);
        creditGuard = new CreditGuard();
        creditGuard.terminal = "<TEST_TERMINAL_ID>";
        creditGuard.url = "https://cguat2.creditguard.co.il/xpo/services/Relay";
        cardWriteAddress = "203.0.113.10";
    }
}
