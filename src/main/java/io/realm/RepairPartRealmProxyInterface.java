/*
 * Realm accessor pairs for a repair part: its id, the repair's integer id, its name and a double
 * amount.
 */
package io.realm;

public interface RepairPartRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$repairId();
    public void realmSet$repairId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public double realmGet$amount();
    public void realmSet$amount(double value);
}
