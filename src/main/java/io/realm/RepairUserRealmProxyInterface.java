/*
 * Realm accessor pairs for a person attached to a repair: its own id, the repair's id as a plain
 * integer, email, and first and last name.
 */
package io.realm;

public interface RepairUserRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$repairId();
    public void realmSet$repairId(int value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
}
