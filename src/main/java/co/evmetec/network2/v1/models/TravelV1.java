/*
 * Gson model of one travel: cache id, auth code, bus plate, route and stop details, agency, zone
 * matrix, price, predicted route ids, plans and routes, with travelTime in seconds. Boxed fields
 * are null when the JSON omits them, while travelTime falls to 0. Travels sort by travelTime from
 * largest to smallest, getTravelStartMillis converts that time to milliseconds, and toString
 * prints price and time.
 */
package co.evmetec.network2.v1.models;

import co.evmetec.network2.v1.PlanV1;
import co.evmetec.network2.v1.TravelRouteV1;
import co.evmetec.network2.v1.ZoneV1;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

public class TravelV1 implements Comparable<TravelV1> {

  @SerializedName("cacheId")
  public Long cacheId;
  @SerializedName("authCode")
  public String authCode;

  @SerializedName("busPlate")
  public String busPlate;

  @SerializedName("routeShortName")
  public String routeShortName;

  @SerializedName("stopOnDescription")
  public String stopOnDescription;

  @SerializedName("agencyId")
  public Integer agencyId;

  @SerializedName("zonesMatrix")
  public List<ZoneV1> zonesMatrix;

  @SerializedName("price")
  public Double price;

  /**
   * Represents the predicted route ids of this travel object.
   */
  @SerializedName("predictedRouteIds")
  public Integer[] predictedRouteIds;

  @SerializedName("routeDirection")
  public String routeDirection;
  @SerializedName("routeId")
  public Long routeId;
  @SerializedName("travelTime")
  public double travelTime; // In seconds.

  @SerializedName("travelImage")
  public String travelImage;

  @SerializedName("timerSeconds")
  public Double timerSeconds;

  @SerializedName("plans")
  public List<PlanV1> plans;
  @SerializedName("departureZoneDescription")
  public String departureZoneDescription;
  @SerializedName("destinationZoneDescription")
  public String destinationZoneDescription;
  @SerializedName("routes")
  public TravelRouteV1[] routes;

  /**
   * Sorts by travelTime in descending order. The values are compared with Double.compare, so
   * 10.7 sorts before 10.2.
   */
  @Override
  public int compareTo(TravelV1 other) {
    // Passing other first reverses the natural order; Double.compare also ranks NaN above every
    // number, so a NaN time sorts first.
    return Double.compare(other.travelTime, travelTime); // Our sorted list will be descending order
  }

  public long getTravelStartMillis() {
    // The cast binds before the multiply, so the fraction is dropped first: 12.9 seconds gives 12
    // then 12000, not 12900.
    return (long) travelTime * 1000L;
  }

  @Override
  public String toString() {
    // Locale.ENGLISH keeps a dot as the decimal separator; price 3.456 with travelTime 59.6 prints
    // "price:3.46,travelTime:60", and a null price prints "null".
    return String.format(Locale.ENGLISH, "price:%.2f,travelTime:%.0f", price, travelTime);
  }

}
