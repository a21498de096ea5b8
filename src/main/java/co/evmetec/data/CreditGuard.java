/*
 * Holds a URL and terminal identifier; DevFlavorSettings fills one, and static constants give
 * defaults.
 */
package co.evmetec.data;

public class CreditGuard
{

    public static final String TELOFUN_TERMINAL = "<TERMINAL_ID>";
    public static String TELOFUN_URL = "https://fsm.creditguard.co.il/xpo/services/Relay";
    public String url;
    public String terminal;

}
