/*
 * Realm-stored customer keyed by a local id, with a separate idOnline, a uuid, contact and address
 * data, coordinates, business and industry type ids, and a sync flag. Most fields have both a
 * getter and a setter, but some work one way only: idOnline and visited can only be read; cityId,
 * status, statusId, latitude and longitude can only be written; userId and phone have no accessor
 * at all.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Client extends RealmObject {

    /**
     * Realm primary key, so it must be unique: copyToRealm with an id already stored throws, while
     * copyToRealmOrUpdate overwrites the existing row.
     */
    @PrimaryKey
    private int id;
    /**
     * Kept apart from id and has no setter, so a Client built in code holds 0 here unless the
     * field is filled from outside the class.
     */
    private int idOnline;
    private String uuid;
    private String name;
    private String contactName;
    private int userId;
    /**
     * cityId can be set but not read here, while streetId below has both accessors; the text city
     * and address fields are stored beside these ids.
     */
    private int cityId;
    private int streetId;
    private String address;
    private String city;
    private String zone;
    private String nuis;
    private String website;
    private String owner;
    private String email;
    private String phone;
    private String mobilePhone;
    private String status;
    private int statusId;
    /**
     * Read through isSync() and written through setSync(); it defaults to false, so a new Client
     * counts as unsynced until setSync(true) is called.
     */
    private boolean isSync;
    /**
     * Latitude and longitude have setters but no getters in this class, so the coordinates can be
     * stored but not read back through it.
     */
    private double latitude;
    private double longitude;
    private int businessTypeId;
    private int industryTypeId;
    private String cafeNote;
    /**
     * No setter, so a Client created in code always starts with visited false.
     */
    private boolean visited;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdOnline() {
        return idOnline;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getNuis() {
        return nuis;
    }

    public void setNuis(String nuis) {
        this.nuis = nuis;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean isSync) {
        this.isSync = isSync;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getBusinessTypeId() {
        return businessTypeId;
    }

    public void setBusinessTypeId(int businessTypeId) {
        this.businessTypeId = businessTypeId;
    }

    public int getIndustryTypeId() {
        return industryTypeId;
    }

    public void setIndustryTypeId(int industryTypeId) {
        this.industryTypeId = industryTypeId;
    }

    public String getCafeNote() {
        return cafeNote;
    }

    public void setCafeNote(String cafeNote) {
        this.cafeNote = cafeNote;
    }

    public boolean isVisited() {
        return visited;
    }
}
