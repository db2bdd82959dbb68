/*
 * Realm-stored city keyed by id, with a name and a nested Street list; the street list has no
 * getter here.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class City extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private RealmList<Street> streets;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
