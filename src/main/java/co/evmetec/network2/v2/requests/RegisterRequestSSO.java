/*
 * Builds a registration body for the email-and-password sign-up path, nesting the passenger's
 * credentials and name under registration_params.
 */
package co.evmetec.network2.v2.requests;

public class RegisterRequestSSO {
    private RegistrationParams registration_params;

    /**
     * The arguments are copied in constructor order into the nested object, so the body is
     * complete once this returns.
     */
    public RegisterRequestSSO(String countryCode, String email, String password, String firstName, String lastName) {
        registration_params = new RegistrationParams(email, password, firstName, lastName);
    }

    /**
     * With Gson, these private field names are the JSON keys, so renaming a field changes what the
     * server receives.
     */
    class RegistrationParams {
        private String passenger_email;
        private String passenger_password;
        private String passenger_first_name;
        private String passenger_last_name;

        public RegistrationParams(String email, String password, String firstName, String lastName) {
            passenger_email = email;
            passenger_password = password;
            passenger_first_name = firstName;
            passenger_last_name = lastName;
        }
    }

}
