/*
 * Builds the body for getting a token, either from email and password or from phone number and SMS
 * code. The chosen constructor fills only its own fields in the nested validation_params, and a
 * region id is added alongside.
 */
package co.evmetec.network2.v2.requests;

public class TokenRequest {
    /**
     * Public so other request bodies, such as RegisterRequestSMS, send the same region.
     */
    public static final int REGION_ID = 1;
    ValidationParams validation_params;

    /**
     * Set by the field initializer before either constructor body runs, so both login paths carry
     * it.
     */
    int region_id = REGION_ID;

    public TokenRequest(final String passenger_email, final String passenger_password) {
        this.validation_params = new ValidationParams(passenger_email, passenger_password);
    }
    public TokenRequest(String countryCode, String phoneNumber, String smsToken) {
        this.validation_params = new ValidationParams(countryCode, phoneNumber, smsToken);
    }

    /**
     * The fields of the unused path stay null. With Gson's default settings, null fields are left
     * out of the JSON, so only one credential set is sent.
     */
    class ValidationParams {
        String passenger_email;
        String passenger_password;
        String country_code;
        String phone_number;
        String code;

        public ValidationParams(String email, String password) {
            this.passenger_email = email;
            this.passenger_password = password;
        }

        public ValidationParams(String countryCode, String phoneNumber, String smsToken) {
            this.country_code = countryCode;
            this.phone_number = phoneNumber;
            this.code = smsToken;
        }

    }
}
