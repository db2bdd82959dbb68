/*
 * Realm-stored delivery user keyed by id, with name, email, position, type, status, plate number,
 * supervisor and sector fields; only id, first name and last name have getters, and no field has a
 * setter.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DeliveryUser extends RealmObject {

    @PrimaryKey
    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private double latitude;
    private double longitude;
    private int statusId;
    private int type;
    private String status;
    private String plateNumber;
    private int supervisorId;
    private int sectorId;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
