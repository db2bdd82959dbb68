/*
 * Wraps one CustomProduct so that a tap on a product row can be passed on as a single object; the
 * reference is stored exactly as given.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.app.CustomProduct;

/**
 * Carries the product whose row was tapped.
 */
public class ShowProductInfoEvent {
    private CustomProduct customProduct;

    public ShowProductInfoEvent(CustomProduct customProduct) {
        this.customProduct = customProduct;
    }

    public CustomProduct getCustomProduct() {
        return customProduct;
    }
}
