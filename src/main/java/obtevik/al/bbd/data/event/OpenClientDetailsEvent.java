/*
 * Carries the int id of the client whose details view should open.
 */
package obtevik.al.bbd.data.event;

public class OpenClientDetailsEvent {
    private int clientId;

    public OpenClientDetailsEvent(int clientId) {
        this.clientId = clientId;
    }

    public int getClientId() {
        return clientId;
    }
}
