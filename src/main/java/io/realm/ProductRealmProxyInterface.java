/*
 * Declares the getter and setter pairs Realm uses to read and write each stored field of a
 * product: integer ids, text fields and double prices.
 */
package io.realm;

public interface ProductRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$barcode();
    public void realmSet$barcode(String value);
    public double realmGet$buyPrice();
    public void realmSet$buyPrice(double value);
    public double realmGet$salePrice();
    public void realmSet$salePrice(double value);
    public int realmGet$productTypeId();
    public void realmSet$productTypeId(int value);
    public int realmGet$supplierId();
    public void realmSet$supplierId(int value);
    /**
     * The numeric statusId and the text status are separate fields with separate setters, and
     * nothing here keeps them in step.
     */
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$measurementUnit();
    public void realmSet$measurementUnit(String value);
}
