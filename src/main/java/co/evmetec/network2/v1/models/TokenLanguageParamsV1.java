/*
 * Gson request body carrying the app language as a string; HEBREW and ENGLISH are the named values
 * and DEFAULT_LANGUAGE is HEBREW. The constructor accepts any string unchecked.
 */
package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

public class TokenLanguageParamsV1 {
  @SerializedName("appLanguage")
  public final String appLanguage;

  public static final String HEBREW = "hebrew";
  public static final String ENGLISH = "english";
  public static final String DEFAULT_LANGUAGE = HEBREW;

  public TokenLanguageParamsV1(String appLanguage) {
    this.appLanguage = appLanguage;
  }
}
