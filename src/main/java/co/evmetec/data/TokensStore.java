package co.evmetec.data;

/**
 * Interface fields are implicitly public static final and shared by all implementers.
 */
public interface TokensStore {
    // Default value of the token is the empty string
    static final String DEFAULT_TOKEN = "";
    static final String DEFAULT_USER_SECRET = "1234567";

    String getToken();
    String getUserSecret();
}
