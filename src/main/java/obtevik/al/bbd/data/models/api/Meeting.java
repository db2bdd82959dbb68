/*
 * Realm-stored client meeting keyed by a local id, holding the client by id, name and uuid, its
 * own uuid, an idOnline and a sync flag, notes, coordinates and two dates. Products come as a
 * MeetingDetails list and pictures as a Photos list; both lists have getters and no setters.
 * status, statusId, clientName, uuid, clientUuid and the coordinates can only be written, while
 * isSync can only be read.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Meeting extends RealmObject {

    @PrimaryKey
    private int id;
    private int clientId;
    private int userId;
    private Date date;
    private String status;
    private int statusId;
    private String notes;
    /**
     * Neither isSync nor idOnline has a setter, so a Meeting built in code keeps isSync false and
     * idOnline 0.
     */
    private boolean isSync;
    private int idOnline;
    private RealmList<MeetingDetails> details;
    private RealmList<Photos> photos;
    private String clientName;
    private String uuid;
    private String clientUuid;
    private double latitude;
    private double longitude;
    /**
     * Separate from date; each has its own setter, so updating one leaves the other unchanged.
     */
    private Date sortDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isSync() {
        return isSync;
    }

    public RealmList<MeetingDetails> getDetails() {
        return details;
    }

    public RealmList<Photos> getPhotos() {
        return photos;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getSortDate() {
        return sortDate;
    }

    public void setSortDate(Date sortDate) {
        this.sortDate = sortDate;
    }
}
