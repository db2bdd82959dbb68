/*
 * Declares getter and setter pairs for a car record: an integer id, plate, manufacturer and model
 * strings, integer year and km, a user id and a status id.
 */
package io.realm;

public interface CarRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$plate();
public void realmSet$plate(String value);
public String realmGet$manufacturer();
public void realmSet$manufacturer(String value);
public String realmGet$model();
public void realmSet$model(String value);
public int realmGet$year();
public void realmSet$year(int value);
public int realmGet$km();
public void realmSet$km(int value);
public int realmGet$userId();
public void realmSet$userId(int value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
}
