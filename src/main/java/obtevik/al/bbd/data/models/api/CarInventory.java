/*
 * Realm-stored inventory for one car, keyed by id, that holds the InventoryItem list next to a
 * list of app-side CustomInventoryItem rows, plus user, car, agent, date and status; it declares
 * no accessors.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import obtevik.al.bbd.data.models.app.CustomInventoryItem;

public class CarInventory extends RealmObject {

    @PrimaryKey
    private int id;
    private RealmList<InventoryItem> inventory_items;
    private int userId;
    private int carId;
    private Date date;
    private String status;
    private int statusId;
    private int agentId;
    private RealmList<CustomInventoryItem> customInventoryItems;
}
