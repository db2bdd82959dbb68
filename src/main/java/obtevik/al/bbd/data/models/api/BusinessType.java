/*
 * Realm-stored business type keyed by id, with a name, a status id and a nested list of
 * IndustryType rows; only id and name have accessors.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BusinessType extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private int statusId;
    private RealmList<IndustryType> industry_types;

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
