/*
 * Carries product search criteria as two int ids, one for a category and one for a product type.
 */
package obtevik.al.bbd.data.event;

public class SearchProductEvent {
    private int categoryId;
    private int productTypeId;

    public SearchProductEvent(int categoryId, int productTypeId) {
        this.categoryId = categoryId;
        this.productTypeId = productTypeId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getProductTypeId() {
        return productTypeId;
    }
}
