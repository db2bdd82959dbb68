/*
 * A part used in a repair, stored in Realm with its name, amount and the id of its repair.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RepairPart extends RealmObject {

    @PrimaryKey
    private int id;
    private int repairId;
    private String name;
    private double amount;

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }
}
