/*
 * Robolectric tests of the invoice list and the new-invoice form, each signing in through
 * SalesSteps.signIn and then driving the screens with its helpers. The list is checked as rendered
 * row text for today's view, Realm searches, server searches, refresh, and agent or client
 * scoping. A full save is checked by reading back what it wrote to Realm and to shared
 * preferences. Other tests cover a pending line removal after a client change, holder rebinding,
 * and leaving the form before its load ends or while its save is finishing. After each test, leave
 * calls AppTestSupport.newBus.
 */
package obtevik.al.bbd.sales;

import android.app.DatePickerDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.InvoiceDetail;
import obtevik.al.bbd.data.models.api.InvoicePayment;
import obtevik.al.bbd.data.models.app.CustomInventoryItem;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.sales.InvoicesFragment;

import static obtevik.al.bbd.sales.SalesSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    private static String day(int daysAgo) {
        // Today minus daysAgo, formatted through ObtevikEngine.getDateToString so that expected
        // row strings match the dates the list shows.
        return ObtevikEngine.getDateToString(null, new DateTime().minusDays(daysAgo), 1);
    }

    private static RecyclerView list() {
        return (RecyclerView) find(R.id.rvInvoices);
    }

    private static void waitForRows(int count) throws Exception {
        // Also requires the current screen to have a view, since the fragment may be swapped in
        // before its view exists.
        AppTestSupport.waitUntil(() -> screen().getView() != null && list().getAdapter().getItemCount() == count);
    }

    @After
    public void leave() throws Exception {
        AppTestSupport.newBus();
    }

    @Test
    public void listSearchRefreshAndFilters() throws Exception {
        signIn("agent@bbd.al", "agent123", true);
        Catcher catcher = new Catcher();
        // The app opens on Sales: the agent's invoices of today, newest first.
        assertEquals("Hotel Diplomat|" + day(0) + "|9,055.00 L|Papaguar|Për t'u dorëzuar|\n"
                + "Bar Kafe Sky|" + day(0) + "|8,200.00 L|Paguar|Dorëzuar|\n", rows(list()));
        // One client in the last 20 days, from Realm.
        EventBus.getDefault().post(new SearchInvoiceEvent(1, 0, new DateTime().minusDays(20), new DateTime(), false));
        // A search over the last 20 days is answered from Realm, so a fixed pump is enough here;
        // the server search below uses waitForRows instead.
        pump(300);
        assertEquals("Bar Kafe Sky|" + day(0) + "|8,200.00 L|Paguar|Dorëzuar|\n"
                + "Bar Kafe Sky|" + day(16) + "|12,900.00 L|Paguar|Dorëzuar|\n", rows(list()));
        // Another agent: from the server.
        EventBus.getDefault().post(new SearchInvoiceEvent(0, 6, null, null, false));
        waitForRows(7);
        assertTrue(rows(list()).startsWith("Pa specifikuar|" + day(0) + "|8,500.00 L|Paguar pjesërisht|Dorëzuar|\n"));
        // Refresh: from Realm; after a search that is not "today", all own invoices.
        home.onRefresh();
        // The expected count is read from Realm for userId 5, the invoices the signed-in agent
        // owns.
        waitForRows(Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Invoice.class).equalTo("userId", 5).findAll().size());
        clickRow(list(), 0);
        // Clicking a row must post exactly one event that Catcher records.
        assertEquals(1, catcher.events.size());

        // Opened for one agent (agent details) or one client (client details).
        InvoicesFragment forAgent = new InvoicesFragment();
        forAgent.setUserId(6);
        // Each scoped list is shown through an OpenNewFragmentEvent; its row count shows whether
        // the user or client filter took effect.
        EventBus.getDefault().post(new OpenNewFragmentEvent(forAgent));
        waitForRows(7);
        InvoicesFragment forClient = new InvoicesFragment();
        forClient.setClientId(1, 1);
        EventBus.getDefault().post(new OpenNewFragmentEvent(forClient));
        waitForRows(4);
    }

    @Test
    public void deliveryUserSeesEveryInvoiceWithItsTime() throws Exception {
        signIn("delivery@bbd.al", "delivery123", true);
        // A delivery user's list holds every stored invoice, so its count equals the whole Invoice
        // table.
        assertEquals(Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Invoice.class).findAll().size(), list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list(), 0).findViewById(R.id.singleInvoiceTime).getVisibility());
    }

    @Test
    public void goodSaveStoresTheInvoiceAndItsEffects() throws Exception {
        signIn("agent@bbd.al", "agent123", true);
        Catcher catcher = new Catcher();
        Realm realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        MSharedPreferences prefs = new MSharedPreferences(home, "obtevik_shared_prefs");
        // These values are read before the save so the checks after it can compare against them.
        float debit = prefs.getFloat("actual_debit");
        double sold = realm.where(CustomInventoryItem.class).equalTo("id", 1).findFirst().getSoldAmount();
        int lines = realm.where(InvoiceDetail.class).findAll().size();
        click(R.id.fab);

        // Header: a past date is refused; client, status, delivery user and time.
        pickDate(1);
        assertEquals(home.getString(R.string.snackbar_date_invalid), snackbar());
        pickDate(0);
        assertEquals(day(0), text(R.id.tvInvoiceHeaderDate));
        chooseClient("blloku");
        assertEquals("Kafe Blloku", text(R.id.tvInvoiceHeaderClient));
        pickItem(R.id.llInvoiceHeaderStatus, 1);
        pickItem(R.id.llInvoiceHeaderDeliveryUser, 0);
        pickTime(15, 30);
        assertEquals("Gent Marku 15:30", text(R.id.tvInvoiceHeaderDeliveryUser) + " " + text(R.id.tvInvoiceHeaderDeliveryTime));

        // Products: the client's price for K001, the sale price otherwise.
        addProduct("K001", "2", "");
        addProduct("bluar", "4", "0");
        addProduct("Çaj", "1", "");
        RecyclerView products = (RecyclerView) find(R.id.rvInvoiceProducts);
        // Line totals are quantity times price: 2 × 1,750 = 3,500, 4 × 550 = 2,200, and 1 × 450 =
        // 450.
        assertEquals("Kafe Espresso Classic 1kg|2.00|x|1,750.00|-0.0%|3,500.00|\n"
                + "Kafe e bluar 250g|4.00|x|550.00|-0.0%|2,200.00|\n"
                + "Çaj mali 50 qese|1.00|x|450.00|-0.0%|450.00|\n", rows(products));
        // Swipe and undo keeps the line; swipe and wait removes it.
        swipeLine(2);
        // Undo is pressed before the 3,500 ms pump lets the removal delay pass, so the line stays.
        // The second swipe is left to run out, which leaves 3,500 + 2,200 = 5,700.
        attached(products, 2).itemView.findViewById(R.id.undoBtn).performClick();
        pump(3500);
        swipeLine(2);
        pump(3500);
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals("5,700.00 L", text(R.id.tvInvoiceProductsTotal));

        // Payment: part of it, in cash.
        pay("2000");
        click(R.id.rbInvoicePaymentCash);
        // Difference is paid minus total: 2,000 − 5,700 = −3,700.
        assertEquals("-3,700.00 L", text(R.id.tvInvoicePaymentDifference));
        save();
        AppTestSupport.waitUntil(() -> screen() instanceof InvoicesFragment && screen().getView() != null);

        // The newest invoice is taken as the one with the highest id.
        Invoice invoice = realm.where(Invoice.class).equalTo("id", realm.where(Invoice.class).max("id").intValue()).findFirst();
        assertEquals("2 5700.0 10 9", invoice.getClientId() + " " + invoice.getValue() + " " + invoice.getStatusId() + " " + invoice.getDeliveryStatusId());
        assertEquals(lines + 2, realm.where(InvoiceDetail.class).findAll().size());
        InvoicePayment payment = realm.where(InvoicePayment.class).equalTo("id", realm.where(InvoicePayment.class).max("id").intValue()).findFirst();
        assertEquals("2000.0 Cash", payment.getAmount() + " " + payment.getPaymentMethod());
        // The Debt row shares the invoice's id and holds the unpaid part, 5,700 − 2,000 = 3,700.
        assertEquals(3700, realm.where(Debt.class).equalTo("id", invoice.getId()).findFirst().getDebt(), 0.001);
        // Sold amount of inventory item 1 rises by 2, the quantity entered for K001.
        assertEquals(sold + 2, realm.where(CustomInventoryItem.class).equalTo("id", 1).findFirst().getSoldAmount(), 0.001);
        // The actual_debit preference grows by the same unpaid 3,700.
        assertEquals(debit + 3700, prefs.getFloat("actual_debit"), 0.01);
        // The cast assumes the first caught event is the one-off task event.
        assertEquals(3, ((StartOneOffTaskEvent) catcher.events.get(0)).getTaskType());
        // HomeActivity sends it to the server; back on the list it shows as sent.
        AppTestSupport.waitUntil(() -> invoice.isSync());
        home.onRefresh();
        assertTrue(rows(list()).contains("Kafe Blloku|" + day(0) + "|5,700.00 L|Paguar pjesërisht|Për t'u dorëzuar|\n"));
        // The list took the saved form's place: back shows the list the form was opened from.
        home.onBackPressed();
        pump(300);
        assertTrue(screen() instanceof InvoicesFragment);
        // An empty back stack shows the list replaced the form rather than being stacked on top of
        // it.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void pickDate(int daysAgo) throws Exception {
        click(R.id.llInvoiceHeaderDate);
        DateTime date = new DateTime().minusDays(daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month, while Joda's getMonthOfYear is one-based,
        // hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        pump(300);
    }

    @Test
    public void aLineAwaitingRemovalWhenAnotherClientClearsTheLines() throws Exception {
        signIn("agent@bbd.al", "agent123", true);
        click(R.id.fab);
        chooseClient("blloku");
        addProduct("K001", "2", "");
        swipeLine(0);
        // A new client clears the lines before the line's removal is due.
        chooseClient("Piazza");
        // The wait outlasts the pending removal of the swiped line. The list must stay empty after
        // the client change, and a new line must still be added normally.
        pump(3500);
        assertEquals(0, ((RecyclerView) find(R.id.rvInvoiceProducts)).getAdapter().getItemCount());
        addProduct("K004", "2", "");
        assertEquals(1, ((RecyclerView) find(R.id.rvInvoiceProducts)).getAdapter().getItemCount());
    }

    @Test
    public void deliveryUserRowOfAnInvoiceWithoutDeliveriesShowsNoTime() throws Exception {
        signIn("delivery@bbd.al", "delivery123", true);
        // An invoice saved on this device has no deliveries; it is the newest.
        Invoice saved = new Invoice();
        saved.setId(900);
        saved.setDate(new Date());
        // A sortDate of tomorrow puts this invoice first in the list, which is why it binds at
        // position 0.
        saved.setSortDate(new DateTime().plusDays(1).toDate());
        Realm.getInstance(ObtevikEngine.getRealmConfig()).executeTransaction(realm -> realm.copyToRealmOrUpdate(saved));
        home.onRefresh();
        pump(300);
        // One holder shows an invoice with a delivery time, then is bound again to the new one.
        RecyclerView.ViewHolder holder = list().getAdapter().createViewHolder(list(), 0);
        list().getAdapter().bindViewHolder(holder, 1);
        assertTrue(!AppTestSupport.text(holder.itemView, R.id.invoiceTime).isEmpty());
        list().getAdapter().bindViewHolder(holder, 0);
        assertEquals("", AppTestSupport.text(holder.itemView, R.id.invoiceTime));
    }

    @Test
    public void leavingTheFormEarly() throws Exception {
        signIn("agent@bbd.al", "agent123", true);
        // Before its data is loaded: the loading task ends after the form has gone.
        java.util.List<Runnable> loading = new java.util.ArrayList<>();
        // AsyncTasks started by the FAB click are captured instead of run, so the form opens
        // without its data. The executor override is cleared right after the click.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loading::add);
        click(R.id.fab);
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(screen() instanceof obtevik.al.bbd.home.sales.NewInvoiceFragment);
        home.onBackPressed();
        pump(500);
        assertTrue(screen() instanceof InvoicesFragment);
        // The captured load runs only after back has removed the form, so it completes with no
        // form on screen.
        loading.forEach(Runnable::run);
        pump(300);

        // While the save shows it is done.
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run; the handler
        // is restored in finally, and the list must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Catcher catcher = new Catcher();
            click(R.id.fab);
            chooseClient("blloku");
            addProduct("K001", "1", "");
            pump(1100);
            // Clicked directly, without click's pump, so the back press can follow as soon as the
            // save posts its first event.
            find(R.id.cpbNewInvoiceSave).performClick();
            AppTestSupport.waitUntil(() -> !catcher.events.isEmpty());
            home.onBackPressed();
            pump(400);
            // One second of real sleep lets background work from the save finish while no form is
            // shown.
            Thread.sleep(1000);
            pump(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
    }
}
