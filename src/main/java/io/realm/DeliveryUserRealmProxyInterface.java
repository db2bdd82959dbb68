/*
 * Declares getter and setter pairs for a delivery user: names, email, password, coordinates, plate
 * number, a type and a status, plus integer ids for a supervisor and a sector.
 */
package io.realm;

public interface DeliveryUserRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$firstName();
public void realmSet$firstName(String value);
public String realmGet$lastName();
public void realmSet$lastName(String value);
public String realmGet$email();
public void realmSet$email(String value);
public String realmGet$password();
public void realmSet$password(String value);
/**
 * Latitude and longitude are primitive doubles, so neither can be null.
 */
public double realmGet$latitude();
public void realmSet$latitude(double value);
public double realmGet$longitude();
public void realmSet$longitude(double value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
/**
 * An integer type code kept apart from statusId; the interface sets no range on either.
 */
public int realmGet$type();
public void realmSet$type(int value);
public String realmGet$status();
public void realmSet$status(String value);
public String realmGet$plateNumber();
public void realmSet$plateNumber(String value);
public int realmGet$supervisorId();
public void realmSet$supervisorId(int value);
public int realmGet$sectorId();
public void realmSet$sectorId(int value);
}
