/*
 * Declares one realmGet$/realmSet$ pair for each stored meeting-detail field, which a Realm proxy
 * implements to read and write that field.
 */
package io.realm;

public interface MeetingDetailsRealmProxyInterface {

    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$meetingId();
    public void realmSet$meetingId(int value);
    public int realmGet$productId();
    public void realmSet$productId(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public double realmGet$productPrice();
    public void realmSet$productPrice(double value);
}
