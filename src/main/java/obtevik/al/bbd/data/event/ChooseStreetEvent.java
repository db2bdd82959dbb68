/*
 * Carries one Street chosen elsewhere, set by the constructor and read through its getter.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Street;

public class ChooseStreetEvent {
    private Street street;

    public ChooseStreetEvent(Street street) {
        this.street = street;
    }

    public Street getStreet() {
        return street;
    }
}
