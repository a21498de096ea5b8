/*
 * Holds per-flavor server and payment settings; subclasses pass the URL parts and may fill the
 * mutable fields.
 */
package co.evmetec.data;

public class FlavorSettings
{

    public final String apiVersion;
    private final String clientType;
    public final String protocol;
    public final String baseUrl;
    public String region = "/isr";
    public boolean isProduction;
    public CreditGuard creditGuard;
    public String cardWriteAddress;
    public boolean isStandaloneApp;

    public FlavorSettings(String protocol, String baseUrl, String apiVersion, String clientType)
    {
        this.protocol = protocol;
        this.baseUrl = baseUrl;
        this.apiVersion = apiVersion;
        this.clientType = clientType;
    }
    public String getUrl()
    {
        return protocol + baseUrl + apiVersion + clientType + region + "/";
    }

}
