/*
 * Realm accessor pairs for a street: integer id, name and its city's integer id.
 */
package io.realm;

public interface StreetRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$cityId();
    public void realmSet$cityId(int value);
}
