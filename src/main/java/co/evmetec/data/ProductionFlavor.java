/*
 * Production flavor setup: passes an https protocol, host, API version and client type path to
 * FlavorSettings, then marks the flavor as production and standalone and sets the card write
 * address and the payment relay terminal and URL.
 */
package co.evmetec.data;

//  should define:
//      isProduction;
//      isStandalone;
//      cardWriteAddress;
class ProductionFlavor extends FlavorSettings {

    private static final String PROTOCOL = "https://";
    private static final String BASE_URL = "api.transit.example";
    private static final String API_VERSION = "/v0.15";
    private static final String CLIENT_TYPE = "/1";

    public ProductionFlavor() {
        super(PROTOCOL, BASE_URL, API_VERSION, CLIENT_TYPE);
        isProduction = true;
        isStandaloneApp = true;
        // The CreditGuard object must be created before its terminal and url fields are set.
        creditGuard = new CreditGuard();
        creditGuard.terminal = "TERMINAL_ID";
        creditGuard.url = "https://cgpay4.creditguard.co.il/xpo/services/Relay";
        cardWriteAddress = "203.0.113.1";
    }
}
