/*
 * Realm-stored product category keyed by id, with a name and its nested ProductType list; all
 * three fields have getters and no setters.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private RealmList<ProductType> product_types;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<ProductType> getProduct_types() {
        return product_types;
    }
}
