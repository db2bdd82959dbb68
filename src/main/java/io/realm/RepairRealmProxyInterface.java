/*
 * Declares the Realm accessor pairs for a repair record: ids, start and end dates, coordinates,
 * user and client ids, notes, status and a sync flag. Photos, users and parts are RealmLists of
 * linked objects. RepairPart and RepairUser also each carry a repairId integer, and nothing here
 * ties those ids to these lists.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.Photos;
import obtevik.al.bbd.data.models.api.RepairPart;
import obtevik.al.bbd.data.models.api.RepairUser;

import java.util.Date;

public interface RepairRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public Date realmGet$startDate();
    public void realmSet$startDate(Date value);
    public Date realmGet$endDate();
    public void realmSet$endDate(Date value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public int realmGet$clientId();
    public void realmSet$clientId(int value);
    public String realmGet$notes();
    public void realmSet$notes(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public boolean realmGet$isSync();
    public void realmSet$isSync(boolean value);
    public RealmList<Photos> realmGet$photos();
    public void realmSet$photos(RealmList<Photos> value);
    public RealmList<RepairUser> realmGet$users();
    public void realmSet$users(RealmList<RepairUser> value);
    public RealmList<RepairPart> realmGet$repair_parts();
    public void realmSet$repair_parts(RealmList<RepairPart> value);
    /**
     * idOnline is a second integer id stored next to id, and each has its own setter.
     */
    public int realmGet$idOnline();
    public void realmSet$idOnline(int value);

    /**
     * These are declared without the public modifier, but interface methods are implicitly public,
     * so implementers must still make both expressId accessors public.
     */
    int realmGet$expressId();

    void realmSet$expressId(int value);
}
