/*
 * Carries one MarketingInvoice to show in detail. The field has package access, so code in this
 * package can also replace it.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.MarketingInvoice;

public class OpenMarketingInvoiceDetailsEvent {
    MarketingInvoice marketingInvoice;

    public OpenMarketingInvoiceDetailsEvent(MarketingInvoice marketingInvoice) {
        this.marketingInvoice = marketingInvoice;
    }

    public MarketingInvoice getMarketingInvoice() {
        return marketingInvoice;
    }
}
