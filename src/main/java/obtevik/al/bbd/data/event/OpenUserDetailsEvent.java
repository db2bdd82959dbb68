/*
 * Carries a User plus an isMinified flag. The users list adapter posts it on the default EventBus
 * when a row is tapped, passing its own isMinified setting.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.User;

public class OpenUserDetailsEvent {
    private User user;
    private boolean isMinified;

    public OpenUserDetailsEvent(User user, boolean isMinified) {
        this.user = user;
        this.isMinified = isMinified;
    }

    public User getUser() {
        return user;
    }

    public boolean isMinified() {
        return isMinified;
    }
}
