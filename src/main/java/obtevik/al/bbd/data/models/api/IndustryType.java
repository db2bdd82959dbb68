/*
 * Realm-stored industry type keyed by id, tagged with its parent businessTypeId and a status id;
 * only id and name can be read or set.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class IndustryType extends RealmObject {

    @PrimaryKey
    private int id;
    private int businessTypeId;
    private String name;
    private int statusId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
