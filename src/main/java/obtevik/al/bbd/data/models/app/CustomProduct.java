/*
 * Pairs a Product with the names of its product type and category, which are held as plain strings
 * beside it. It is a plain object and is not stored in Realm.
 */
package obtevik.al.bbd.data.models.app;

import obtevik.al.bbd.data.models.api.Product;

public class CustomProduct {

    private Product product;
    private String productTypeName;
    private String categoryName;

    /**
     * The empty constructor leaves all three fields null.
     */
    public CustomProduct() {
    }

    public CustomProduct(Product product, String productTypeName, String categoryName) {
        this.product = product;
        this.productTypeName = productTypeName;
        this.categoryName = categoryName;
    }

    public Product getProduct() {
        return product;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
