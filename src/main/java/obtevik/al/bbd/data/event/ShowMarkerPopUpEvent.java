package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.ClientCoordinates;

/**
 * Carries the client behind the map marker that was tapped.
 */
public class ShowMarkerPopUpEvent {
    private ClientCoordinates clientCoordinates;

    public ShowMarkerPopUpEvent(ClientCoordinates clientCoordinates) {
        this.clientCoordinates = clientCoordinates;
    }

    public ClientCoordinates getClientCoordinates() {
        return clientCoordinates;
    }
}
