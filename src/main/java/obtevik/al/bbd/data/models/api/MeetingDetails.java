/*
 * Realm-stored product line of a meeting, linking meeting and product ids with a price and a
 * status; only the product id and price can be read.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MeetingDetails extends RealmObject {

    @PrimaryKey
    private int id;
    private int meetingId;
    private int productId;
    private String status;
    private int statusId;
    private double productPrice;

    public int getProductId() {
        return productId;
    }

    public double getProductPrice() {
        return productPrice;
    }
}
