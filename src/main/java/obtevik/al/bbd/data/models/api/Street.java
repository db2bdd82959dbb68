/*
 * A Realm street record with its name and its city id. Getters give only the id and the name.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Street extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private int cityId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
