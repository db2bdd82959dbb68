package obtevik.al.bbd.data.models.api;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ExpressType extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    // Express machines are never downloaded on their own; they arrive in this list.
    private RealmList<ExpressMachine> express_machines;
}
