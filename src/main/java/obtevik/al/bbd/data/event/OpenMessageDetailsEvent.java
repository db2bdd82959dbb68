/*
 * Carries one Message whose details should be shown, set at construction and read through its
 * getter.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Message;

public class OpenMessageDetailsEvent {
    private Message message;

    public OpenMessageDetailsEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
