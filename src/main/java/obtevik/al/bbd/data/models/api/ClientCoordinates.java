/*
 * Plain, non-Realm holder of a client's id, name, latitude and longitude; it has getters only, so
 * its values must be filled from outside the class.
 */
package obtevik.al.bbd.data.models.api;

public class ClientCoordinates {

    private int id;
    private String name;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
