/*
 * A Realm product type with its name and category id and the products that belong to it.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductType extends RealmObject {

    @PrimaryKey
    private int id;
    private int categoryId;
    private String name;
    private String description;
    private int statusId;
    private String status;
    /**
     * This is a to-many Realm link to Product records, and getProducts hands back this same list.
     */
    private RealmList<Product> products;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<Product> getProducts() {
        return products;
    }
}
