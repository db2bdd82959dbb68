/*
 * Carries an Invoice together with an int debt id, both set in the constructor and read through
 * getters.
 */
package obtevik.al.bbd.data.event;

import obtevik.al.bbd.data.models.api.Invoice;

public class OpenInvoiceDetailsEvent {
    private Invoice invoice;
    private int debtId;

    public OpenInvoiceDetailsEvent(Invoice invoice, int debtId) {
        this.invoice = invoice;
        this.debtId = debtId;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public int getDebtId() {
        return debtId;
    }
}
