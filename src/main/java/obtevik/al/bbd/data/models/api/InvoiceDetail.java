/*
 * Realm-stored invoice line keyed by id, holding a product id, an amount, a unit price, a
 * discount, a total and a status. The total is stored, not computed: setTotal keeps whatever value
 * it is given. For example, changing amount from 3 to 4 at price 2.5 leaves total at its old value
 * until setTotal is called again. invoiceId has no accessor, and status and statusId can only be
 * written.
 */
package obtevik.al.bbd.data.models.api;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class InvoiceDetail extends RealmObject {

    @PrimaryKey
    private int id;
    private int invoiceId;
    private int productId;
    private double amount;
    private String status;
    private int statusId;
    private double productPrice;
    private double discount;
    private double total;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
