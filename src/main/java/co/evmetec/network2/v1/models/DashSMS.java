/*
 * SMS payload of country code, number and text; its private fields have no getters, so only
 * reflection can read them.
 */
package co.evmetec.network2.v1.models;

public class DashSMS {
  public DashSMS(String country_code, String phonenumber, String text) {
    this.country_code = country_code;
    this.phonenumber = phonenumber;
    this.text = text;
  }

  private String country_code;
  private String phonenumber;
  private String text;
}
