/*
 * Realm-stored delivery row tying an invoice to a delivery user and a user, with a status and a
 * time kept as a String; only the time has a getter.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Delivery extends RealmObject {

    @PrimaryKey
    private int id;
    private int invoiceId;
    private int deliveryUserId;
    private int userId;
    private String time;
    private String status;
    private int statusId;

    public String getTime() {
        return time;
    }
}
