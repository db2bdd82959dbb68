/*
 * A product stored in Realm under its int primary key, with code, barcode, buy and sale prices,
 * status and measurement unit. Getters cover the id, name, codes, prices and unit.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Product extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String code;
    private String barcode;
    private double buyPrice;
    private double salePrice;
    /**
     * The product type and supplier ids have no getter in this class.
     */
    private int productTypeId;
    private int supplierId;
    private int statusId;
    private String status;
    private String measurementUnit;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public String getMeasurementUnit() {
        return measurementUnit;
    }
}
