/*
 * Realm-stored car keyed by id that the app can only read: it has getters and no setters, so
 * plate, manufacturer, model, year, km, user id and the photo list must be filled from outside the
 * class.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Car extends RealmObject {

    @PrimaryKey
    private int id;
    private String plate;
    private String manufacturer;
    private String model;
    private int year;
    private int km;
    private int userId;
    private int statusId;
    // The server sends each car with its photos; nothing else links a photo to a car.
    private RealmList<Photos> photos;

    public int getId() {
        return id;
    }

    public String getPlate() {
        return plate;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public int getYear() {
        return year;
    }

    public int getKm() {
        return km;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Returns the field's RealmList directly, not a copy; on a managed car, any change to it must
     * run inside a Realm write transaction.
     */
    public RealmList<Photos> getPhotos() {
        return photos;
    }
}
