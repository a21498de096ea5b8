/*
 * QA flavor setup, matching ProductionFlavor in shape, but with a plain http protocol, its own
 * host and card write address, a different relay URL and isProduction false.
 */
package co.evmetec.data;

//  should define:
//      isProduction;
//      isStandalone;
//      cardWriteAddress;
class QAFlavor extends FlavorSettings {

    private static final String PROTOCOL = "http://";
    private static final String BASE_URL = "apiqa.transit.example";
    private static final String API_VERSION = "/v0.15";
    private static final String CLIENT_TYPE = "/1";

    public QAFlavor() {
        super(PROTOCOL, BASE_URL, API_VERSION, CLIENT_TYPE);
        isProduction = false;
        isStandaloneApp = true;
        cardWriteAddress = "203.0.113.2";
        creditGuard = new CreditGuard();
        creditGuard.terminal = "TERMINAL_ID";
        creditGuard.url = "https://cguat2.creditguard.co.il/xpo/services/Relay";
    }
}
