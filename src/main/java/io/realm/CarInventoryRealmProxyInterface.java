/*
 * Declares getter and setter pairs for an inventory record. It ties a user, a car and an agent
 * together by integer ids, and carries a Date and a status held both as text and as an id.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.InventoryItem;
import obtevik.al.bbd.data.models.app.CustomInventoryItem;

import java.util.Date;

public interface CarInventoryRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public RealmList<InventoryItem> realmGet$inventory_items();
public void realmSet$inventory_items(RealmList<InventoryItem> value);
public int realmGet$userId();
public void realmSet$userId(int value);
public int realmGet$carId();
public void realmSet$carId(int value);
public Date realmGet$date();
public void realmSet$date(Date value);
public String realmGet$status();
public void realmSet$status(String value);
public int realmGet$statusId();
public void realmSet$statusId(int value);
public int realmGet$agentId();
public void realmSet$agentId(int value);
/**
 * A second list beside inventory_items, holding CustomInventoryItem entries rather than
 * InventoryItem ones.
 */
public RealmList<CustomInventoryItem> realmGet$customInventoryItems();
public void realmSet$customInventoryItems(RealmList<CustomInventoryItem> value);
}
