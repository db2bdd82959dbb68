/*
 * Carries a chosen Category and ProductType pair as a product filter. Both are passed to the
 * constructor and exposed through getters, with no setters.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Category;
import obtevik.al.bbd.data.models.api.ProductType;

public class ChooseProductFilterEvent {
    private Category category;
    private ProductType productType;

    public ChooseProductFilterEvent(Category category, ProductType productType) {
        this.category = category;
        this.productType = productType;
    }

    public Category getCategory() {
        return category;
    }

    public ProductType getProductType() {
        return productType;
    }
}
