/*
 * Declares getter and setter pairs for a client record, each pair reading or writing one value of
 * its own type. Location appears twice, as city and street ids and as address, city and zone text.
 * The status likewise appears as both a string and an integer id.
 */
package io.realm;

public interface ClientRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
/**
 * A second integer id beside id, with its own accessor pair.
 */
public int realmGet$idOnline();
public void realmSet$idOnline(int value);
public String realmGet$uuid();
public void realmSet$uuid(String value);
public String realmGet$name();
public void realmSet$name(String value);
public String realmGet$contactName();
public void realmSet$contactName(String value);
public int realmGet$userId();
public void realmSet$userId(int value);
public int realmGet$cityId();
public void realmSet$cityId(int value);
public int realmGet$streetId();
public void realmSet$streetId(int value);
public String realmGet$address();
public void realmSet$address(String value);
public String realmGet$city();
public void realmSet$city(String value);
public String realmGet$zone();
public void realmSet$zone(String value);
public String realmGet$nuis();
public void realmSet$nuis(String value);
public String realmGet$website();
public void realmSet$website(String value);
public String realmGet$owner();
public void realmSet$owner(String value);
public String realmGet$email();
public void realmSet$email(String value);
public String realmGet$phone();
public void realmSet$phone(String value);
public String realmGet$mobilePhone();
public void realmSet$mobilePhone(String value);
public String realmGet$status();
public void realmSet$status(String value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
/**
 * A boolean flag with its own pair, separate from the status fields and from visited.
 */
public boolean realmGet$isSync();
public void realmSet$isSync(boolean value);
/**
 * Coordinates are primitive doubles, so through these accessors an unset value cannot be told
 * apart from zero.
 */
public double realmGet$latitude();
public void realmSet$latitude(double value);
public double realmGet$longitude();
public void realmSet$longitude(double value);
public int realmGet$businessTypeId();
public void realmSet$businessTypeId(int value);
public int realmGet$industryTypeId();
public void realmSet$industryTypeId(int value);
public String realmGet$cafeNote();
public void realmSet$cafeNote(String value);
public boolean realmGet$visited();
public void realmSet$visited(boolean value);
}
