/*
 * Declares Realm accessor pairs for a product type record: integer ids, name, description, numeric
 * and text status, and its products.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.Product;

public interface ProductTypeRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$categoryId();
    public void realmSet$categoryId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    /**
     * Products are held as a RealmList of linked Product objects, not as ids.
     */
    public RealmList<Product> realmGet$products();
    public void realmSet$products(RealmList<Product> value);
}
