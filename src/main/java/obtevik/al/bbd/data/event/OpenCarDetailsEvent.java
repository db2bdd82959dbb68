/*
 * Carries the int id of a car whose details should open.
 */
package obtevik.al.bbd.data.event;

public class OpenCarDetailsEvent {
    private int carId;

    public OpenCarDetailsEvent(int carId) {
        this.carId = carId;
    }

    public int getCarId() {
        return carId;
    }
}
