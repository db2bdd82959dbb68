/*
 * Realm-stored rule holding a min bound, a max bound and a discount, all doubles; the class only
 * returns them and never compares them.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DiscountRestriction extends RealmObject {

    @PrimaryKey
    private int id;
    private double min;
    private double max;
    private double discount;

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getDiscount() {
        return discount;
    }
}
