/*
 * Declares one realmGet$/realmSet$ pair for each stored photo field, which a Realm proxy
 * implements to read and write that field.
 */
package io.realm;

public interface PhotosRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$path();
    public void realmSet$path(String value);
    public int realmGet$onlineId();
    public void realmSet$onlineId(int value);
    public int realmGet$meetingId();
    public void realmSet$meetingId(int value);
    public int realmGet$clientId();
    public void realmSet$clientId(int value);
    public String realmGet$thumbnailPath();
    public void realmSet$thumbnailPath(String value);
    /**
     * These last two pairs omit the public modifier, which changes nothing because interface
     * methods are implicitly public.
     */
    int realmGet$statusId();
    void realmSet$statusId(int value);
    int realmGet$repairId();
    void realmSet$repairId(int value);
}
