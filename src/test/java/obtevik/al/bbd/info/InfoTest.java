/*
 * Robolectric tests that sign an agent in to HomeActivity and check the marketing, products,
 * debts, notes, messages, about-us and chart screens against a local test server that is started
 * before each test. The open helper signs in on its first call in a test, switches section through
 * the navigation drawer's handler and returns the view of the fragment in the home container. The
 * rows helper polls with waitUntil until a list is visible and holds the expected number of items.
 * Events are captured into posted only while a test has registered this instance on the default
 * EventBus. The chart test compares the figures it fetches straight from the server with the Y
 * values held by each chart.
 */
package obtevik.al.bbd.info;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.style.MetricAffectingSpan;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.OpenInvoiceDetailsEvent;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;

import static obtevik.al.bbd.AppTestSupport.text;
import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Starts as null in every test, because JUnit makes a new instance for each test method, so
     * the first open call signs in and later calls reuse the same activity.
     */
    private HomeActivity home;
    /**
     * Filled by the two subscriber methods only between a test's register and unregister calls, so
     * index 0 is the first matching event posted after registering.
     */
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void startServer() {
        // Runs before every test, so each test begins with the server started through
        // AppTestSupport.
        AppTestSupport.startServer();
    }

    @Subscribe
    public void onMessage(StartOneOffTaskEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onMessage(OpenInvoiceDetailsEvent event) {
        posted.add(event);
    }

    @Test
    public void marketingListSearchRefreshAndDetails() throws Exception {
        View v = open(R.string.menu_item_marketing);
        RecyclerView rv = rows(v, R.id.rvInvoices, 2);
        assertEquals("Kafe Blloku", text(rv.getChildAt(0), R.id.invoiceClientName));
        // A search whose start date is five days back narrows the list from 2 rows to 1; the other
        // arguments are left at zero, null and false.
        EventBus.getDefault().post(new SearchInvoiceEvent(0, 0, DateTime.now().minusDays(5), null, false));
        rows(v, R.id.rvInvoices, 1);
        // The refresh drops the search, so the list must show both rows again before the first one
        // is clicked.
        home.onRefresh();
        rows(v, R.id.rvInvoices, 2).getChildAt(0).performClick();
        // fragmentView also asserts that HomeActivity's current fragment tag names the invoice
        // details screen.
        v = fragmentView("marketing_invoice_details_ft");
        assertEquals("Kafe Blloku", text(v, R.id.tvInvoiceHeaderClient));
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        // Selecting the second tab hides the header and fills the product list; idleFor lets the
        // tab change run before the checks.
        tabs.getTabAt(1).select();
        AppTestSupport.idleFor(100);
        assertEquals(View.GONE, v.findViewById(R.id.llInvoiceHeader).getVisibility());
        rv = rows(v, R.id.rvInvoiceProducts, 2);
        assertEquals("20.00", text(rv.getChildAt(0), R.id.invoiceProductQTY));
    }

    @Test
    public void productsSearchAndInfoDialog() throws Exception {
        View v = open(R.string.menu_item_products);
        rows(v, R.id.rvProducts, 9);
        // The name search lists only the products whose name starts with the text typed.
        ((EditText) v.findViewById(R.id.etProductsSearch)).setText("kafe t");
        RecyclerView rv = rows(v, R.id.rvProducts, 1);
        rv.getChildAt(0).performClick();
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Kafe Turke 100g", text(dialog, R.id.tvProductInfoName));
        assertEquals("Kafe e bluar", text(dialog, R.id.tvProductInfoProductType));
        assertEquals("Kafe", text(dialog, R.id.tvProductInfoCategory));
    }

    @Test
    public void productFilterByCategoryAndByType() throws Exception {
        View v = open(R.string.menu_item_products);
        rows(v, R.id.rvProducts, 9);
        // Sorted by name: categories Aksesorë, Kafe (4 products), Pije; types Gota dhe filxhanë,
        // Kafe e bluar (2 products), ...
        RecyclerView categories = filterDialog().findViewById(R.id.rvProductFilterCategories);
        assertEquals("Kafe", text(categories.getChildAt(1), R.id.tv_product_filter_name));
        // Picking a category closes the filter dialog, which the next assertion checks, so
        // filterDialog opens a fresh dialog for the type filter.
        categories.getChildAt(1).performClick();
        rows(v, R.id.rvProducts, 4);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        RecyclerView types = filterDialog().findViewById(R.id.rvProductFilterTypes);
        assertEquals("Kafe e bluar", text(types.getChildAt(1), R.id.tv_product_filter_name));
        types.getChildAt(1).performClick();
        RecyclerView rv = rows(v, R.id.rvProducts, 2);
        assertEquals("Kafe e bluar 250g", text(rv.getChildAt(0), R.id.productName));
    }

    @Test
    public void debtsLocalAndServerSearchAndRow() throws Exception {
        View v = open(R.string.menu_item_debts);
        // Registered only after the screen is open, so events posted while the debts screen loads
        // are not captured.
        EventBus.getDefault().register(this);
        // -1 accepts any non-empty count, because the total number of debts is not fixed by this
        // test.
        RecyclerView rv = rows(v, R.id.rvDebts, -1);
        int all = rv.getAdapter().getItemCount();
        String client = text(rv.getChildAt(0), R.id.debtClientName);
        ((EditText) v.findViewById(R.id.etDebtsSearch)).setText(client.substring(2).toUpperCase());
        rv = rows(v, R.id.rvDebts, -1);
        assertTrue(rv.getAdapter().getItemCount() < all);
        assertEquals(client, text(rv.getChildAt(rv.getChildCount() - 1), R.id.debtClientName));
        // A date search starting two days back must also return fewer rows than the unfiltered
        // list.
        EventBus.getDefault().post(new SearchInvoiceEvent(0, 0, DateTime.now().minusDays(2), null, false));
        rv = rows(v, R.id.rvDebts, -1);
        assertTrue(rv.getAdapter().getItemCount() < all);
        rv.getChildAt(0).performClick();
        // The clicked row's invoice number is looked up in Realm to find the debt id that the
        // click should carry in its event.
        Debt debt = Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Debt.class)
                .equalTo("invoiceNo", text(rv.getChildAt(0), R.id.debtInvoiceNo)).findFirst();
        assertEquals(debt.getId(), ((OpenInvoiceDetailsEvent) posted.get(0)).getDebtId());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void notesDialogAndNewNote() throws Exception {
        View v = open(R.string.menu_item_notes);
        EventBus.getDefault().register(this);
        // Two notes at the start; tapping the first opens its dialog.
        rows(v, R.id.rvNotes, 2).getChildAt(0).performClick();
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Bar Kafe Sky", text(dialog, R.id.tvNoteTitleValue));
        home.findViewById(R.id.fab).performClick();
        v = fragmentView("new_note_ft");
        ((EditText) v.findViewById(R.id.etNewNoteTitle)).setText("Porosi");
        ((EditText) v.findViewById(R.id.etNewNoteDescription)).setText("Kafe Gold për Sky");
        v.findViewById(R.id.cpbNewNoteSave).performClick();
        // Saving posts a StartOneOffTaskEvent; the test polls until the subscriber has seen it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !posted.isEmpty();
            }
        });
        // Saving a note posts task type 5.
        assertEquals(5, ((StartOneOffTaskEvent) posted.get(0)).getTaskType());
        final Note note = Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Note.class).equalTo("title", "Porosi").findFirst();
        assertEquals("Kafe Gold për Sky", note.getDescription());
        // HomeActivity sends it to the server, which gives it an online id.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return note.isSync();
            }
        });
        // Back from the form returns to the notes screen, which now lists 3 notes; the new one is
        // at position 2 and, once synced, its inactive marker is hidden.
        home.onBackPressed();
        RecyclerView rv = rows(fragmentView("notes_ft"), R.id.rvNotes, 3);
        assertEquals(View.GONE, rv.getChildAt(2).findViewById(R.id.inactiveInfo).getVisibility());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void newNoteRefusesAnEmptyTitleOrText() throws Exception {
        open(R.string.menu_item_notes);
        home.findViewById(R.id.fab).performClick();
        View v = fragmentView("new_note_ft");
        ((EditText) v.findViewById(R.id.etNewNoteTitle)).setText("Vetëm titull");
        // Only the title is filled, so the save is refused with a snackbar.
        v.findViewById(R.id.cpbNewNoteSave).performClick();
        AppTestSupport.idleFor(300);
        // The snackbar's text view is found in the window's decor view through the design
        // library's own id.
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), text(home.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // Still the 2 notes from the start, so the refused save stored nothing.
        assertEquals(2, Realm.getInstance(ObtevikEngine.getRealmConfig()).where(Note.class).findAll().size());
    }

    @Test
    public void messagesAndAboutUs() throws Exception {
        View v = open(R.string.menu_item_messages);
        rows(v, R.id.rvMessages, 3).getChildAt(0).performClick();
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Mirë se vini në BBD", text(dialog, R.id.tvMessageTitleValue));
        v = open(R.string.menu_item_about_us);
        Spanned about = (Spanned) ((TextView) v.findViewById(R.id.tvAboutUsSecondInfo)).getText();
        // The about-us text must carry exactly two spans that change text metrics, such as size or
        // typeface.
        assertEquals(2, about.getSpans(0, about.length(), MetricAffectingSpan.class).length);
    }

    @Test
    public void chartsHoldTheServerFiguresOfEachPeriod() throws Exception {
        // reports and entries are matched by index: chart c opens menu entry entries[c] and is
        // checked against report path reports[c].
        String[] reports = {"sales-vs-debts/pie-chart", "meetings-vs-repairs/pie-chart", "sales-vs-debts/bar-chart"};
        int[] entries = {R.string.menu_item_chart1, R.string.menu_item_chart2, R.string.menu_item_chart3};
        String[] periods = {"daily", "weekly", "monthly", "yearly"};
        for (int c = 0; c < 3; c++) {
            View v = open(entries[c]);
            // The period indices point into periods; for c = 0 and period 2 the server path
            // becomes "/5/monthly/sales-vs-debts/pie-chart". Each index differs from the one
            // before it, so every step switches period.
            for (int period : new int[]{2, 0, 1, 3}) {
                ((AHBottomNavigation) v.findViewById(R.id.bottom_navigation)).setCurrentItem(period);
                final Chart<?> chart = v.findViewById(R.id.chart);
                final List<Float> expected = serverFigures("/5/" + periods[period] + "/" + reports[c]);
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Passes only once the chart is visible and its Y values equal the server
                        // figures in the same order; an empty chart gives an empty list, so
                        // polling continues.
                        return chart.getVisibility() == View.VISIBLE && expected.equals(chartFigures(chart));
                    }
                });
            }
        }
    }

    private View open(int section) throws Exception {
        // Signs in only on the first call of a test and reuses the same activity afterwards.
        home = home == null ? AppTestSupport.signInToHome("agent@bbd.al", "agent123") : home;
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(section));
        AppTestSupport.idleFor(200);
        // Returns the view of whichever fragment now sits in the home container.
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer).getView();
    }

    private View fragmentView(String tag) throws Exception {
        // Waits 300 ms for the fragment transaction, then asserts the activity's current tag
        // before returning the view.
        AppTestSupport.idleFor(300);
        assertEquals(tag, currentTag());
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer).getView();
    }

    private String currentTag() throws Exception {
        // currentFragmentTag is a private field of HomeActivity, read through reflection.
        java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("currentFragmentTag");
        field.setAccessible(true);
        return (String) field.get(home);
    }

    /** Waits until the list shows that many rows (any number above 0 for -1). */
    private static RecyclerView rows(View root, int id, final int count) throws Exception {
        final RecyclerView rv = root.findViewById(id);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
                // A list with no laid-out child never passes, so a count of 0 can never be awaited
                // and would only fail through waitUntil.
                return rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0 && (count == -1 ? n > 0 : n == count);
            }
        });
        return rv;
    }

    private View filterDialog() throws Exception {
        // The search item in the toolbar menu opens the products filter dialog, whose custom view
        // is returned after a short idle.
        shadowOf(home).clickMenuItem(R.id.action_search);
        AppTestSupport.idleFor(100);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    private static List<Float> serverFigures(String path) throws Exception {
        List<Float> figures = new ArrayList<>();
        // Reads the report straight from the local server on port 8089 as UTF-8 JSON.
        JsonElement body = new JsonParser().parse(new InputStreamReader(new URL("http://localhost:8089" + path).openStream(), "UTF-8"));
        for (JsonElement item : body.getAsJsonObject().getAsJsonArray("responseData")) {
            JsonElement value = item.getAsJsonObject().get("value");
            // Each item's value is either one number or an array of numbers, and both are
            // flattened in order; items [{value: 3}, {value: [1, 2]}] give [3.0, 1.0, 2.0].
            for (JsonElement figure : value.isJsonArray() ? value.getAsJsonArray() : java.util.Collections.singletonList(value)) {
                figures.add(figure.getAsFloat());
            }
        }
        return figures;
    }

    private static List<Float> chartFigures(Chart<?> chart) {
        List<Float> figures = new ArrayList<>();
        // Before the chart has data this returns an empty list.
        if (chart.getData() != null) {
            for (DataSet<?> set : chart.getData().getDataSets()) {
                // Takes the Y value of every entry in every data set, in data set order, to match
                // the flattening in serverFigures.
                for (Entry entry : set.getValues()) {
                    figures.add(entry.getY());
                }
            }
        }
        return figures;
    }

    @Test
    public void leavingAChartBeforeItsFiguresArrive() throws Exception {
        // Signs in directly instead of through open, because each loop step builds its own
        // activity.
        home = AppTestSupport.signInToHome("agent@bbd.al", "agent123");
        for (int chart : new int[]{R.string.menu_item_chart2, R.string.menu_item_chart3}) {
            // A second HomeActivity is built with the signed-in activity's intent and taken
            // through its whole setup lifecycle.
            ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
            app.get().onNavigationItemSelected(((NavigationView) app.get().findViewById(R.id.navigationView)).getMenu().findItem(chart));
            // Runs the pending transaction so the chart fragment is attached, and its server
            // request begun, before back is pressed.
            app.get().getSupportFragmentManager().executePendingTransactions();
            // Back on a menu screen closes the app while the chart still waits for the server.
            app.get().onBackPressed();
            assertTrue(app.get().isFinishing());
            // Tears the activity down while the chart request may still be running; the idle
            // afterwards lets any late response arrive, and the test passes if nothing throws.
            app.pause().stop().destroy();
            AppTestSupport.idleFor(500);
        }
    }
}
