/*
 * Declares getter and setter pairs for a named item with an integer id and three double amounts:
 * initial, actual and sold.
 */
package io.realm;

public interface CustomInventoryItemRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$name();
public void realmSet$name(String value);
public double realmGet$initialAmount();
public void realmSet$initialAmount(double value);
public double realmGet$actualAmount();
public void realmSet$actualAmount(double value);
public double realmGet$soldAmount();
public void realmSet$soldAmount(double value);
}
