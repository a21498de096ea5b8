/*
 * Gson-mapped question and answer pair, marked Serializable so instances can travel inside Android
 * Intents or Bundles.
 */
package co.evmetec.network2.v0;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FAQV0 implements Serializable {

    @SerializedName("answer")
    public String answer;
    @SerializedName("question")
    public String question;

}
