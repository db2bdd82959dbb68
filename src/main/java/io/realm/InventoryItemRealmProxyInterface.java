/*
 * Declares one realmGet$/realmSet$ pair for each persisted inventory-item field, through which a
 * Realm proxy reads and writes that field.
 */
package io.realm;

public interface InventoryItemRealmProxyInterface {

    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$carInventoryId();
    public void realmSet$carInventoryId(int value);
    public int realmGet$productId();
    public void realmSet$productId(int value);
    /**
     * amount is a primitive double, so it always holds a number and can never be null.
     */
    public double realmGet$amount();
    public void realmSet$amount(double value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
}
