/*
 * A Realm record giving the price of one product for one client, keyed by its own id rather than
 * by the pair.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductClientPrice extends RealmObject {

    @PrimaryKey
    private int id;
    private int clientId;
    private int productId;
    private double price;

    public int getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }
}
