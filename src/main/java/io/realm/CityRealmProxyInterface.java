/*
 * Declares getter and setter pairs for a city with an integer id, a name and a RealmList of Street
 * entries.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.Street;

public interface CityRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$name();
public void realmSet$name(String value);
public RealmList<Street> realmGet$streets();
public void realmSet$streets(RealmList<Street> value);
}
