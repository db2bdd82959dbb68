/*
 * Realm accessor pairs for a sector record: integer id, name, description, and status kept both as
 * a number and as text.
 */
package io.realm;

public interface SectorRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
}
