/*
 * Realm-stored sales invoice keyed by a local id that holds a client link, line items, payments
 * and delivery data in one object. It names the client twice, by clientId and by clientUuid, and
 * has its own uuid, an idOnline and an isSync flag. Line items and payments are RealmLists
 * replaced whole through their setters, while deliveries has only a getter. Some fields work one
 * way only: invoiceNo and isSync can only be read, and userId, discount, delivered,
 * deliveryUserId, uuid, clientUuid and the coordinates can only be written.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Invoice extends RealmObject {

    @PrimaryKey
    private int id;
    private int clientId;
    private String invoiceNo;
    private Date date;
    private String paymentMethod;
    private int userId;
    /**
     * Line items; the list passed to setDetails replaces the previous reference as a whole rather
     * than being merged with it, and setPayments does the same for payments.
     */
    private RealmList<InvoiceDetail> details;
    private RealmList<InvoicePayment> payments;
    /**
     * Stored as given, apart from discount; nothing in this class derives one from the other or
     * from the line totals, so a caller that changes one must update the others itself.
     */
    private double value;
    private double discount;
    private String status;
    private int statusId;
    private String notes;
    /**
     * Neither isSync nor idOnline has a setter, so an Invoice built in code starts with isSync
     * false and idOnline 0.
     */
    private boolean isSync;
    private int idOnline;
    /**
     * No setter for this list; it can only change through the list object that getDeliveries
     * returns.
     */
    private RealmList<Delivery> deliveries;
    /**
     * delivered can be written but not read here, and deliveryTime is a free String rather than a
     * Date, so no date parsing or check happens on it.
     */
    private boolean delivered;
    private String deliveryTime;
    private int deliveryStatusId;
    private int deliveryUserId;
    private String uuid;
    private String clientUuid;
    private double latitude;
    private double longitude;
    /**
     * A second Date beside date, each with its own getter and setter; setting one leaves the other
     * unchanged.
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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public RealmList<InvoiceDetail> getDetails() {
        return details;
    }

    public void setDetails(RealmList<InvoiceDetail> details) {
        this.details = details;
    }

    public RealmList<InvoicePayment> getPayments() {
        return payments;
    }

    public void setPayments(RealmList<InvoicePayment> payments) {
        this.payments = payments;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatusId() {
        return statusId;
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

    public RealmList<Delivery> getDeliveries() {
        return deliveries;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public int getDeliveryStatusId() {
        return deliveryStatusId;
    }

    public void setDeliveryStatusId(int deliveryStatusId) {
        this.deliveryStatusId = deliveryStatusId;
    }

    public void setDeliveryUserId(int deliveryUserId) {
        this.deliveryUserId = deliveryUserId;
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
