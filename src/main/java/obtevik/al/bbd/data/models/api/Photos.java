/*
 * A photo record stored in Realm under a local int key, tied to a meeting, client or repair
 * through their int ids.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Photos extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String path;
    /**
     * When this is 0, ObtevikEngine.removePhoto matches the photo by its local id instead.
     */
    private int onlineId;
    private int meetingId;
    private int clientId;
    private String thumbnailPath;
    private int statusId;
    private int repairId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getOnlineId() {
        return onlineId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
