/*
 * Carries a single success flag describing the outcome of a login.
 */
package obtevik.al.bbd.data.event;

public class LoginStatusEvent {
    private boolean success;

    public LoginStatusEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
