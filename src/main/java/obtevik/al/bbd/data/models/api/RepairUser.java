/*
 * A user attached to a repair, stored in Realm and filled through its setters. Repair holds a list
 * of these.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RepairUser extends RealmObject {

    @PrimaryKey
    private int id;
    private int repairId;
    private String email;
    private String firstName;
    private String lastName;

    /**
     * This is the primary key, so it must be distinct across all RepairUser records and not only
     * within one repair.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setRepairId(int repairId) {
        this.repairId = repairId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
