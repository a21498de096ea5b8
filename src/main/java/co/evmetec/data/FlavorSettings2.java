/*
 * Builds the backend base URL for one environment. A URL given whole to the one-argument
 * constructor wins; otherwise getUrl joins the protocol, the base URL and, when present, the
 * region code, with a slash after each. The two- and three-argument constructors pass to the
 * four-argument one with a null region and mock code 0.
 */
package co.evmetec.data;

import java.util.Locale;

/**
 * Holds the backend URL configuration of an environment,
 * either as a full URL or built from protocol, base URL and region code.
 */
public class FlavorSettings2 {
    public boolean isProduction;
    private String protocol;
    private String baseUrl;
    private String fullUrl;
    private String regionCode;
    private int mockCode;

    public FlavorSettings2(String protocol, String baseUrl) {
        this(protocol, baseUrl, null, 0);
    }

    public FlavorSettings2(String protocol, String baseUrl, String regionCode) {
        this(protocol, baseUrl, regionCode, 0);
    }

    public FlavorSettings2(String fullUrlWithApi) {
        this.fullUrl = fullUrlWithApi;
    }

    public FlavorSettings2(String protocol, String baseUrl, String regionCode, int mockCode) {
        this.protocol = protocol;
        this.baseUrl = baseUrl;
        this.regionCode = regionCode;
        this.mockCode = mockCode;
    }

    public String getUrl() {
        if (fullUrl != null) return fullUrl;

        if (regionCode == null) {
            return String.format(Locale.ENGLISH,"%s%s/", protocol, baseUrl);
        } else {
            return String.format(Locale.ENGLISH,"%s%s/%s/", protocol, baseUrl, regionCode);
        }
    }

    public int getMockCode() {
        return mockCode;
    }
}
