/*
 * Declares getter and setter pairs for a record pairing an express machine id with a client id.
 */
package io.realm;

public interface ClientsExpressesRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public int realmGet$expressMachineId();
public void realmSet$expressMachineId(int value);
public int realmGet$clientId();
public void realmSet$clientId(int value);
}
