/*
 * Realm-stored inventory line linking a car inventory and a product with an amount and a status;
 * it declares no accessors.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class InventoryItem extends RealmObject {

    @PrimaryKey
    private int id;
    private int carInventoryId;
    private int productId;
    private double amount;
    private String status;
    private int statusId;
}
