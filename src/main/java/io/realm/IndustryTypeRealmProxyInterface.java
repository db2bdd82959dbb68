/*
 * Declares the accessor pairs that a Realm proxy for the industry-type model implements, one
 * realmGet$/realmSet$ pair for each stored field.
 */
package io.realm;

public interface IndustryTypeRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$businessTypeId();
    public void realmSet$businessTypeId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
}
