/*
 * Starts a phone-based registration by wrapping the country code and phone number in a nested
 * registration_params object beside a region id.
 */
package co.evmetec.network2.v2.requests;

public class RegisterRequestSMS {
    /**
     * Shares TokenRequest's region constant, so changing it there changes the region sent here
     * too.
     */
    private int region_id = TokenRequest.REGION_ID;
    private RegistrationParams registration_params;

    public RegisterRequestSMS(String countryCode, String phoneNumber) {
        registration_params = new RegistrationParams(countryCode,phoneNumber);
    }

    class RegistrationParams {
         private String country_code;
         private String phone_number;

         public RegistrationParams(String countryCode, String phoneNumber) {
             country_code = countryCode;
             phone_number = phoneNumber;
         }
    }

}
