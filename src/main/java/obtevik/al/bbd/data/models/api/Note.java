/*
 * Realm-stored note keyed by a local id, with a title, a description, a uuid, user and status ids,
 * an idOnline and an isSync flag. Title and description can be read and written; id, userId,
 * statusId and uuid can only be written; idOnline has no accessor; and isSync can only be read, so
 * a note built in code stays false there until it is filled from outside.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Note extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    private String description;
    private boolean isSync;
    private int idOnline;
    private int userId;
    private int statusId;
    private String uuid;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
