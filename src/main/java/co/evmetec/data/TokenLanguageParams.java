/*
 * Carries the app language, which Gson serializes under the JSON key appLanguage; DEFAULT_LANGUAGE
 * points to the Hebrew value.
 */
package co.evmetec.data;

import com.google.gson.annotations.SerializedName;

public class TokenLanguageParams {
    public static final String ENGLISH = "english";
    public static final String HEBREW = "hebrew";
    public static final String DEFAULT_LANGUAGE = HEBREW;

    @SerializedName("appLanguage")
    public final String appLanguage;

    public TokenLanguageParams(String appLanguage) {
        this.appLanguage = appLanguage;
    }
}
