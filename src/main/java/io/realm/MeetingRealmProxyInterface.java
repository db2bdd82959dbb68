/*
 * Declares the realmGet$/realmSet$ pairs for every stored meeting field, and a Realm proxy
 * implements them to read and write each field. details and photos are RealmList links to
 * MeetingDetails and Photos objects. The remaining fields are primitives, Strings or Dates,
 * including both int and String client keys and an isSync flag.
 */
package io.realm;

import obtevik.al.bbd.data.models.api.MeetingDetails;
import obtevik.al.bbd.data.models.api.Photos;

import java.util.Date;

public interface MeetingRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$clientId();
    public void realmSet$clientId(int value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$notes();
    public void realmSet$notes(String value);
    public boolean realmGet$isSync();
    public void realmSet$isSync(boolean value);
    public int realmGet$idOnline();
    public void realmSet$idOnline(int value);
    /**
     * details and photos are RealmList links, so they hold references to stored MeetingDetails and
     * Photos objects rather than ids.
     */
    public RealmList<MeetingDetails> realmGet$details();
    public void realmSet$details(RealmList<MeetingDetails> value);
    public RealmList<Photos> realmGet$photos();
    public void realmSet$photos(RealmList<Photos> value);
    /**
     * clientName is its own stored String next to clientId and clientUuid; nothing here keeps it
     * in step with them.
     */
    public String realmGet$clientName();
    public void realmSet$clientName(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$clientUuid();
    public void realmSet$clientUuid(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    /**
     * sortDate is a Date separate from date and may be null.
     */
    public Date realmGet$sortDate();
    public void realmSet$sortDate(Date value);
}
