/*
 * Declares one realmGet$/realmSet$ pair for each stored note field, through which a Realm proxy
 * reads and writes it.
 */
package io.realm;

public interface NoteRealmProxyInterface {

    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    /**
     * isSync and idOnline sit beside the local id and the String uuid; the interface only exposes
     * these values.
     */
    public boolean realmGet$isSync();
    public void realmSet$isSync(boolean value);
    public int realmGet$idOnline();
    public void realmSet$idOnline(int value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);

}
