/*
 * Declares getter and setter pairs for a delivery record that links an invoice, a delivery user
 * and a user by integer ids, with time and status as text plus a status id.
 */
package io.realm;

public interface DeliveryRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public int realmGet$invoiceId();
public void realmSet$invoiceId(int value);
public int realmGet$deliveryUserId();
public void realmSet$deliveryUserId(int value);
public int realmGet$userId();
public void realmSet$userId(int value);
public String realmGet$time();
public void realmSet$time(String value);
public String realmGet$status();
public void realmSet$status(String value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
}
