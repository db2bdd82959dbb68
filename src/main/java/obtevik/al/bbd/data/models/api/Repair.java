/*
 * A repair stored in Realm, with start and end dates, a position, the user and client ids, notes,
 * status, a sync flag and an express id. Linked lists hold its photos, users and parts. The
 * setters fill a repair before it is stored. Each item in the lists is a record in its own Realm
 * table with its own primary key, so the list links to those records and holds no copies.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Repair extends RealmObject {

    /**
     * This is the primary key, so Realm keeps at most one Repair per id, and setId must not reuse
     * the id of a stored repair.
     */
    @PrimaryKey
    private int id;
    private String uuid;
    private Date startDate;
    private Date endDate;
    /**
     * The position is set through setLatitude and setLongitude, and this class has no getter for
     * either.
     */
    private double latitude;
    private double longitude;
    private int userId;
    private int clientId;
    private String notes;
    private int statusId;
    private String status;
    private boolean isSync;
    private RealmList<Photos> photos;
    private RealmList<RepairUser> users;
    /**
     * getRepairParts returns this field. Realm takes the field name, underscore included, as the
     * column name, so renaming it changes the stored schema.
     */
    private RealmList<RepairPart> repair_parts;
    private int idOnline;
    private int expressId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean isSync) {
        this.isSync = isSync;
    }

    public RealmList<Photos> getPhotos() {
        return photos;
    }

    public RealmList<RepairUser> getUsers() {
        return users;
    }

    public RealmList<RepairPart> getRepairParts() {
        return repair_parts;
    }

    public int getExpressId() {
        return expressId;
    }

    public void setExpressId(int expressId) {
        this.expressId = expressId;
    }
}
