/*
 * Gson model of a map string and a list of reform areas. Fields without @SerializedName use their
 * own names as JSON keys.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class RavkavReformAreaV1 {
  public ArrayList<ReformArea> reformAreas;
  public String map;

  public static class ReformArea {
    public int id;
    public String name;
    public float code;
    @SerializedName("settlements")
    String brokenSettlements;
    int metropolin;


    /**
     * Strips every brace and splits on commas, so "{a,b}" gives [a, b] and "{}" gives one empty
     * entry. Spaces are kept, and brokenSettlements must not be null.
     */
    public ArrayList<String> getSettelments() {
      ArrayList<String> settlements = new ArrayList<>();
      settlements.addAll(Arrays.asList(brokenSettlements.replace("{", "").replace("}", "").split(",")));
      return settlements;
    }


  }
}
