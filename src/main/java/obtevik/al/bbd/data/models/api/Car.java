package obtevik.al.bbd.data.models.api;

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

    public int getId() {
        return id;
    }

    public String getPlate() {
        return plate;
    }

    public int getUserId() {
        return userId;
    }
}
