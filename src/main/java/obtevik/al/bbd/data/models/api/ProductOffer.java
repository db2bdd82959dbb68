/*
 * A Realm record type that holds only its int primary key.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ProductOffer extends RealmObject {

    @PrimaryKey
    private int id;
}
