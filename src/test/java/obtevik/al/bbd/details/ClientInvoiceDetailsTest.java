/*
 * Robolectric tests that sign in to HomeActivity through AppTestSupport and follow taps from list
 * rows into client and invoice details. They check the fields shown, and that each action started
 * from the details opens its screen already set to the same client. The helpers look up the
 * fragment in the home container again after every navigation, and they idle the main looper after
 * each click. rows waits for a list to lay out its children before checking them.
 */
package obtevik.al.bbd.details;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;

import static obtevik.al.bbd.AppTestSupport.idleFor;
import static obtevik.al.bbd.AppTestSupport.text;
import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Client details and invoice details, opened from the rows the user taps. */
@RunWith(RobolectricTestRunner.class)
public class ClientInvoiceDetailsTest {

    /**
     * Set at the start of each test by signInToHome.
     */
    HomeActivity home;

    @Before
    public void startServer() {
        // Sign-in and the screens that load from the server both depend on it.
        AppTestSupport.startServer();
    }

    Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer);
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    void click(View v) throws Exception {
        v.performClick();
        idleFor(300);
    }

    void openMenu(int title) throws Exception {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(title));
        idleFor(300);
    }

    /** The list once it shows rows; every row's text at rowId must be the expected one, if given. */
    RecyclerView rows(int listId, int rowId, String expected) throws Exception {
        // Waits only for at least one laid-out child, not for a given number of rows.
        waitUntil(() -> ((RecyclerView) view(listId)).getChildCount() > 0);
        RecyclerView list = (RecyclerView) view(listId);
        // A null expected value skips the check, so a call with null only waits. Only the children
        // that are laid out are checked, not every adapter item.
        for (int i = 0; expected != null && i < list.getChildCount(); i++) {
            assertEquals(expected, text(list.getChildAt(i), rowId));
        }
        return list;
    }

    void tab(int index) throws Exception {
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(index).select();
        idleFor(100);
    }

    @Test
    public void clientRowOpensItsDetailsAndEachActionStartsWithThatClient() throws Exception {
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        openMenu(R.string.menu_item_customers);
        ((EditText) view(R.id.etClientsSearch)).setText("blloku");
        // The search leaves the rows showing only that client, and tapping row 0 opens its
        // details.
        click(rows(R.id.rvClients, R.id.clientName, "Kafe Blloku").getChildAt(0));
        View v = current().getView();
        assertEquals("Kafe Blloku Blloku L91823456B", text(v, R.id.tvClientDetailsName) + " " + text(v, R.id.tvClientDetailsZone)
                + " " + text(v, R.id.tvClientDetailsNuis));

        int[] actions = {R.id.tvClientDetailsNewInvoice, R.id.tvClientDetailsNewMeeting, R.id.tvClientDetailsNewRepair,
                R.id.tvClientDetailsEdit};
        // Actions and target fields are paired by index: the invoice, meeting and repair forms and
        // the edit form must each show the client's name.
        int[] targets = {R.id.tvInvoiceHeaderClient, R.id.tvNewMeetingClientValue, R.id.tvNewRepairClientValue, R.id.etClientName};
        for (int i = 0; i < actions.length; i++) {
            click(v.findViewById(actions[i]));
            assertEquals("Kafe Blloku", text(current().getView(), targets[i]));
            home.onBackPressed();
            idleFor(300);
            // The view of the details screen is looked up again after returning to it.
            v = current().getView();
        }
        // The client's invoices, meetings (both from Realm), repairs and marketing (from the server).
        int invoices = Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Invoice.class).equalTo("clientId", 2).findAll().size();
        actions = new int[]{R.id.tvClientDetailsInvoices, R.id.tvClientDetailsMeetings, R.id.tvClientDetailsRepairs, R.id.tvClientDetailsMarketing};
        int[][] lists = {{R.id.rvInvoices, R.id.invoiceClientName}, {R.id.rvMeetings, R.id.meetingClientName},
                {R.id.rvRepairs, R.id.repairClient}, {R.id.rvInvoices, R.id.invoiceClientName}};
        for (int i = 0; i < actions.length; i++) {
            click(v.findViewById(actions[i]));
            RecyclerView list = rows(lists[i][0], lists[i][1], "Kafe Blloku");
            // Only the invoice list, which comes from Realm, is compared with a stored count.
            if (i == 0) {
                assertEquals(invoices, list.getAdapter().getItemCount());
            }
            home.onBackPressed();
            idleFor(300);
            v = current().getView();
        }
        // Requiring two or more invoices makes the row check above cover more than one row.
        assertTrue(invoices >= 2);

        click(v.findViewById(R.id.tvClientDetailsWatchOnMap));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        // The client's map must hold exactly one marker, titled with the client's name.
        waitUntil(() -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals("Kafe Blloku", map[0].getMarkers().get(0).getTitle());
    }

    @Test
    public void invoiceAndDebtRowsOpenTheirInvoice() throws Exception {
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        // Today's invoices: Hotel Diplomat (unpaid), Bar Kafe Sky (two lines, one payment).
        RecyclerView list = rows(R.id.rvInvoices, R.id.invoiceDate, ObtevikEngine.getDateToString(home, new org.joda.time.DateTime(), 1));
        click(list.getChildAt(1));
        View v = current().getView();
        assertEquals("Bar Kafe Sky BBD-1 8,200.00 L Paguar", text(v, R.id.tvInvoiceDetailsClient) + " "
                + text(v, R.id.tvInvoiceDetailsNumber) + " " + text(v, R.id.tvInvoiceDetailsTotal) + " " + text(v, R.id.tvInvoiceDetailsStatus));
        tab(1);
        // On the products tab the invoice header is hidden.
        assertEquals(View.GONE, view(R.id.llInvoiceDetailsHeader).getVisibility());
        // Every product row must show a zero discount as "-0.0%".
        rows(R.id.rvInvoiceDetailsProducts, R.id.invoiceProductDiscount, "-0.0%");
        assertEquals(2, ((RecyclerView) view(R.id.rvInvoiceDetailsProducts)).getChildCount());
        tab(2);
        // The payments tab must show a single payment row.
        assertEquals(1, rows(R.id.rvInvoiceDetailsPayments, R.id.paymentAmount, "8,200.00 L").getChildCount());

        // An invoice with no payment shows its empty list's text.
        home.onBackPressed();
        idleFor(300);
        click(((RecyclerView) view(R.id.rvInvoices)).getChildAt(0));
        assertEquals("Hotel Diplomat", text(current().getView(), R.id.tvInvoiceDetailsClient));
        tab(2);
        // With no payments, the info text is shown and the list is hidden.
        assertEquals(View.VISIBLE, view(R.id.tvInvoiceDetailsPaymentsInfo).getVisibility());
        assertEquals(View.GONE, view(R.id.rvInvoiceDetailsPayments).getVisibility());

        // A debt row opens the invoice the debt is for.
        openMenu(R.string.menu_item_debts);
        // The debt list fills once its data has loaded, so the test waits for a first row.
        waitUntil(() -> ((RecyclerView) view(R.id.rvDebts)).getChildCount() > 0);
        View debt = ((RecyclerView) view(R.id.rvDebts)).getChildAt(0);
        String client = text(debt, R.id.debtClientName), number = text(debt, R.id.debtInvoiceNo);
        click(debt);
        // The opened invoice must show the client and number taken from the tapped debt row.
        assertEquals(client + " " + number, text(current().getView(), R.id.tvInvoiceDetailsClient) + " " + text(current().getView(), R.id.tvInvoiceDetailsNumber));
        tab(1);
        Invoice invoice = Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Invoice.class).equalTo("invoiceNo", number).findFirst();
        // The product count must equal the invoice's detail lines in Realm. Passing 0 and null to
        // rows makes it only wait for the list.
        assertEquals(invoice.getDetails().size(), rows(R.id.rvInvoiceDetailsProducts, 0, null).getAdapter().getItemCount());
    }
}
