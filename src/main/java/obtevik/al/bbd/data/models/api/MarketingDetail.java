/*
 * Plain line of a marketing invoice: a product id and a double amount, both read-only.
 */
package obtevik.al.bbd.data.models.api;

public class MarketingDetail {

    private int productId;
    private double amount;

    public int getProductId() {
        return productId;
    }

    public double getAmount() {
        return amount;
    }
}
