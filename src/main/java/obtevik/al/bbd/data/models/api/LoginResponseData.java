/*
 * Read-only payload of a login reply: the logged-in User, a refresh period, a sales value
 * restriction and a secret code, with no constructor or setters.
 */
package obtevik.al.bbd.data.models.api;

public class LoginResponseData {

    private User logged_in_user;
    private int refreshPeriod;
    private double salesValueRestriction;
    private String secretCode;

    public User getLogged_in_user() {
        return logged_in_user;
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    public double getSalesValueRestriction() {
        return salesValueRestriction;
    }

    public String getSecretCode() {
        return secretCode;
    }
}
