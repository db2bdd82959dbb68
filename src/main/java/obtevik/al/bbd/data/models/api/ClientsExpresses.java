/*
 * Realm-stored link row that pairs a client id with an express machine id; only the machine id can
 * be read.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ClientsExpresses extends RealmObject {

    @PrimaryKey
    private int id;
    private int expressMachineId;
    private int clientId;

    public int getExpressMachineId() {
        return expressMachineId;
    }
}
