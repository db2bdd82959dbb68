/*
 * Declares getter and setter pairs for a record with an integer id, a name, an integer status id
 * and a RealmList of IndustryType entries.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.IndustryType;

public interface BusinessTypeRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$name();
public void realmSet$name(String value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
public RealmList<IndustryType> realmGet$industry_types();
public void realmSet$industry_types(RealmList<IndustryType> value);
}
