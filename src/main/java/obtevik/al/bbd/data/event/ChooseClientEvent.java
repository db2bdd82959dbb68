/*
 * Carries a chosen Client together with an isGood flag, both fixed by the constructor and read
 * through getters.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Client;

public class ChooseClientEvent {
    private Client client;
    private boolean isGood;

    public ChooseClientEvent(Client client, boolean isGood) {
        this.client = client;
        this.isGood = isGood;
    }

    public Client getClient() {
        return client;
    }

    public boolean isGood() {
        return isGood;
    }
}
