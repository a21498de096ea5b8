/*
 * Carries the username and password for a login call, with captcha set blank by the constructor.
 */
package co.evmetec.network2.v1.requests;

public class DashLoginRequest {
    private String captcha;
    private String username;
    private String password;

    public DashLoginRequest(String username, String password) {
        this.captcha = "";
        this.username = username;
        this.password = password;
    }
}
