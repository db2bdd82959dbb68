/*
 * One user's name and position as latitude and longitude. It is a plain object, not stored in
 * Realm, and is read through getters only.
 */
package obtevik.al.bbd.data.models.api;

public class UserCoordinates {

    private int id;
    private String firstName;
    private String lastName;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
