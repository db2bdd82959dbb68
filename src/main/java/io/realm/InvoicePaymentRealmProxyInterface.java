/*
 * Declares one realmGet$/realmSet$ pair for each stored invoice-payment field, through which a
 * Realm proxy reads and writes the field.
 */
package io.realm;

import java.util.Date;

public interface InvoicePaymentRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$paymentMethod();
    public void realmSet$paymentMethod(String value);
    public double realmGet$amount();
    public void realmSet$amount(double value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public String realmGet$userFullname();
    public void realmSet$userFullname(String value);
    /**
     * date is an object type, so unlike the primitive int and double fields it can be set to or
     * read back as null.
     */
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public String realmGet$notes();
    public void realmSet$notes(String value);
    /**
     * invoiceId is a plain int and not a link to an invoice object, so Realm keeps no relationship
     * between the two.
     */
    public int realmGet$invoiceId();
    public void realmSet$invoiceId(int value);
}
