/*
 * Declares one realmGet$/realmSet$ pair for each stored invoice-detail field, and a Realm proxy
 * routes reads and writes of those fields through them.
 */
package io.realm;

public interface InvoiceDetailRealmProxyInterface {

    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$invoiceId();
    public void realmSet$invoiceId(int value);
    public int realmGet$productId();
    public void realmSet$productId(int value);
    public double realmGet$amount();
    public void realmSet$amount(double value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    /**
     * productPrice, discount and total are three independent stored doubles; nothing in this
     * interface computes total from the other two, so any caller that changes one must update the
     * others itself.
     */
    public double realmGet$productPrice();
    public void realmSet$productPrice(double value);
    public double realmGet$discount();
    public void realmSet$discount(double value);
    public double realmGet$total();
    public void realmSet$total(double value);
}
