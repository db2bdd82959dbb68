/*
 * A user stored in Realm, with contact data, debit limit and current debit, sector, role type,
 * supervisor, status and plate number, all read through getters. ObtevikEngine.loadUser builds one
 * with Gson, which matches JSON keys to these field names. Renaming a field therefore breaks that
 * mapping.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {

    @PrimaryKey
    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private double debitLimit;
    private double actualDebit;
    private int sectorId;
    /**
     * This is the role code, read as 1 admin, 2 manager, 3 finance, 4 supervisor, 5 agent and 6
     * delivery by ObtevikEngine.getTypeString and its role checks.
     */
    private int type;
    private int supervisorId;
    private String status;
    private int statusId;
    /**
     * loadUser sets no plate number, so a user built there keeps null here.
     */
    private String plateNumber;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public double getDebitLimit() {
        return debitLimit;
    }

    public double getActualDebit() {
        return actualDebit;
    }

    public int getSectorId() {
        return sectorId;
    }

    public int getType() {
        return type;
    }

    public int getSupervisorId() {
        return supervisorId;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }
}
