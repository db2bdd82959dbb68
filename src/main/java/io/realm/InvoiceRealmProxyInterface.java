/*
 * Declares the realmGet$/realmSet$ pairs for every stored invoice field, which a Realm proxy
 * implements to read and write that field. Most fields are primitives or Strings and Dates, while
 * details, payments and deliveries are RealmList links to other models. Each record keeps both int
 * ids (id, clientId, idOnline) and String keys (uuid, clientUuid), with an isSync flag beside
 * them. Keeping these values consistent is up to whoever calls the setters.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.Delivery;
import obtevik.al.bbd.data.models.api.InvoiceDetail;
import obtevik.al.bbd.data.models.api.InvoicePayment;

import java.util.Date;

public interface InvoiceRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$clientId();
    public void realmSet$clientId(int value);
    public String realmGet$invoiceNo();
    public void realmSet$invoiceNo(String value);
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public String realmGet$paymentMethod();
    public void realmSet$paymentMethod(String value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    /**
     * details and payments are RealmList links, not copied values, so on a managed object the
     * lists refer to stored InvoiceDetail and InvoicePayment objects.
     */
    public RealmList<InvoiceDetail> realmGet$details();
    public void realmSet$details(RealmList<InvoiceDetail> value);
    public RealmList<InvoicePayment> realmGet$payments();
    public void realmSet$payments(RealmList<InvoicePayment> value);
    /**
     * value and discount are separate doubles; no accessor here derives one from the other or from
     * the detail lines.
     */
    public double realmGet$value();
    public void realmSet$value(double value);
    public double realmGet$discount();
    public void realmSet$discount(double value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$notes();
    public void realmSet$notes(String value);
    /**
     * isSync and idOnline are stored next to the local id; this interface only exposes them and
     * does nothing to change them on its own.
     */
    public boolean realmGet$isSync();
    public void realmSet$isSync(boolean value);
    public int realmGet$idOnline();
    public void realmSet$idOnline(int value);
    /**
     * deliveries is a third RealmList link, and it is kept apart from the scalar delivered,
     * deliveryTime, deliveryStatusId and deliveryUserId fields below it.
     */
    public RealmList<Delivery> realmGet$deliveries();
    public void realmSet$deliveries(RealmList<Delivery> value);
    public boolean realmGet$delivered();
    public void realmSet$delivered(boolean value);

    public String realmGet$deliveryTime();
    public void realmSet$deliveryTime(String value);
    public int realmGet$deliveryStatusId();
    public void realmSet$deliveryStatusId(int value);
    public int realmGet$deliveryUserId();
    public void realmSet$deliveryUserId(int value);
    /**
     * uuid and clientUuid are Strings that may be null, held alongside the int id and clientId, so
     * an invoice carries both forms of key.
     */
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$clientUuid();
    public void realmSet$clientUuid(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    /**
     * sortDate is a second Date, stored independently of date, so setting one leaves the other
     * unchanged.
     */
    public Date realmGet$sortDate();
    public void realmSet$sortDate(Date value);
}
