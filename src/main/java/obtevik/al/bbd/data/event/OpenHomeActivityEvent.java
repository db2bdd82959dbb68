/*
 * Carries the LoginResponseData from a login to whatever code handles this event by opening the
 * home activity.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.LoginResponseData;

public class OpenHomeActivityEvent {
    private LoginResponseData loginResponseData;

    public OpenHomeActivityEvent(LoginResponseData loginResponseData) {
        this.loginResponseData = loginResponseData;
    }

    public LoginResponseData getLoginResponseData() {
        return loginResponseData;
    }
}
