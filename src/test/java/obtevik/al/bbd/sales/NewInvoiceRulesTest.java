package obtevik.al.bbd.sales;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.clients.NewClientFragment;
import obtevik.al.bbd.home.sales.InvoicesFragment;

import static obtevik.al.bbd.sales.SalesSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each way a new invoice's save is refused; nothing is stored by a refused save.
 */
@RunWith(RobolectricTestRunner.class)
public class NewInvoiceRulesTest {

    @After
    public void leave() throws Exception {
        AppTestSupport.newBus();
    }

    @Test
    public void headerRules() throws Exception {
        // A supervisor's invoices are always to be delivered. Starts with no location fix.
        signIn("supervisor2@bbd.al", "supervisor123", false);
        int invoices = storedInvoices();
        click(R.id.fab);
        assertEquals(home.getString(R.string.invoice_status_to_be_delivered_label), text(R.id.tvInvoiceHeaderStatus));
        // A client that fails the check is not taken; the dialog offers to update it.
        chooseClient("Rozafa");
        assertEquals(home.getString(R.string.client_not_ready_dialog_content, "Bar Rozafa"), dialogText());

        // No delivery user and time.
        chooseClient("Goga");
        addProduct("K001", "1", "");
        save();
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), snackbar());
        assertEquals(0, selectedTab());
        pickItem(R.id.llInvoiceHeaderDeliveryUser, 0);
        pickTime(9, 5);

        // No location; a later fix lets the same form save.
        save();
        assertEquals(home.getString(R.string.snackbar_no_gps_error_message), snackbar());
        assertEquals(invoices, storedInvoices());
        moveTo(41.32, 19.45);
        save();
        AppTestSupport.waitUntil(() -> screen() instanceof InvoicesFragment);
        assertEquals(invoices + 1, storedInvoices());

        // The update dialog opens the client form for that client.
        click(R.id.fab);
        chooseClient("Rozafa");
        press(DialogAction.POSITIVE);
        assertTrue(screen() instanceof NewClientFragment);
        assertEquals(12, ObtevikEngine.getSelectedClientId());
    }

    @Test
    public void amountRules() throws Exception {
        signIn("agent@bbd.al", "agent123", true);
        int invoices = storedInvoices();
        click(R.id.fab);
        // No client.
        addProduct("K001", "1", "");
        save();
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), snackbar());
        assertEquals(0, selectedTab());
        // Under the minimum sale of 1,000 (choosing a client clears the lines).
        chooseClient("Piazza");
        addProduct("K004", "2", "");
        save();
        assertEquals(home.getString(R.string.invoice_sale_not_allowed_content, 1000), dialogText());
        assertEquals(1, selectedTab());

        // Over the debit limit (200,000 for this agent).
        addProduct("K002", "100", "");
        save();
        assertEquals(home.getString(R.string.invoice_sale_debit_exceeded_content), dialogText());
        swipeLine(1);
        pump(3500);

        // Something paid but no payment method.
        addProduct("K001", "3", "");
        pay("1000");
        save();
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), snackbar());
        // Paid more than the total.
        click(R.id.rbInvoicePaymentBank);
        pay("99999");
        save();
        assertEquals(home.getString(R.string.invoice_sale_paid_amount_exceeded_content), dialogText());

        // A line discount above what the total's range allows (0% up to 10,000).
        click(R.id.cbInvoicePaymentPayAll);
        addProduct("Çaj", "1", "5");
        save();
        assertEquals(home.getString(R.string.invoice_discount_not_allowed_content, "0.0", "10000.0"), dialogText());
        assertEquals(invoices, storedInvoices());
    }

    private static int storedInvoices() throws Exception {
        pump(300);
        return Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Invoice.class).findAll().size();
    }
}
