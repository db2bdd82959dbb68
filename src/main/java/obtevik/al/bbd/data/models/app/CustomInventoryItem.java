/*
 * An inventory item kept in Realm with a starting amount, a current amount and a sold amount. Only
 * the current and sold amounts have setters.
 */
package obtevik.al.bbd.data.models.app;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CustomInventoryItem extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    /**
     * This field has no setter, so it keeps the value the record was stored with.
     */
    private double initialAmount;
    private double actualAmount;
    private double soldAmount;

    public String getName() {
        return name;
    }

    public double getInitialAmount() {
        return initialAmount;
    }

    public double getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(double actualAmount) {
        this.actualAmount = actualAmount;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }
}
