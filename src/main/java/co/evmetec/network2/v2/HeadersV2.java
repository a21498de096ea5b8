/*
 * Header names and format strings for requests; the formats are filled with String.format, for
 * example AUTH_HEADER_FORMAT with abc gives Token abc.
 */
package co.evmetec.network2.v2;

public class HeadersV2 {

    public static final String LANGUAGE_HEADER = "Accept-Language";

    public static final String AUTH_HEADER_NAME = "Authorization";
    public static final String AUTH_HEADER_FORMAT = "Token %s";

    public static final String DINJO_HEADER_NAME = "Accept";
    /**
     * For example, "v2" gives "application/vnd.evmetec.v2+json".
     */
    public static final String DINJO_HEADER_FORMAT = "application/vnd.evmetec.%s+json";

}
