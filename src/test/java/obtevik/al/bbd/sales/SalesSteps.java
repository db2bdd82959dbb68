/*
 * Drives the sales screens of a Robolectric-hosted HomeActivity the way a user would: clicking
 * views, filling dialogs and reading back texts. Most steps end with pump, so the main looper's
 * clock moves and background threads get real time to run. signIn stores the activity in the
 * static home field that every other helper reads, so it must run first in each test. Views are
 * looked up in the fragment that currently fills homeFragmentContainer, except the FAB, tab layout
 * and snackbar, which are looked up on the activity. Dialog helpers act on the most recently shown
 * dialog, so each one must follow the click that opened it.
 */
package obtevik.al.bbd.sales;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.home.HomeActivity;

import static org.robolectric.Shadows.shadowOf;

/** The sales screens driven as a user drives them: FAB, tabs, dialogs and rows. */
class SalesSteps {

    /**
     * Set only by signIn and shared by all helpers; it keeps the previous test's activity until
     * signIn runs again.
     */
    static HomeActivity home;

    static void signIn(String email, String password, boolean located) throws Exception {
        AppTestSupport.startServer();
        // Permission is granted before sign-in; with located false no fix is simulated, so a test
        // can reach the no-GPS path and supply a fix later with moveTo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (located) {
            moveTo(41.33, 19.82);
        }
        home = AppTestSupport.signInToHome(email, password);
    }

    static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the simulated fix the current time as its timestamp.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper with its clock moving, and lets background threads work. */
    static void pump(long millis) throws Exception {
        // Runs millis/50 steps, rounded up, each advancing looper time by 50 ms and sleeping 10 ms
        // of real time. For example, pump(1100) runs 22 steps: 1,100 ms of looper time and about
        // 220 ms real. pump(30) still runs one full step, and pump(0) runs none.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer);
    }

    static View find(int id) {
        return screen().getView().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * The FAB is looked up on the activity because it is not inside the current fragment's view.
     */
    static void click(int id) throws Exception {
        (id == R.id.fab ? home.findViewById(id) : find(id)).performClick();
        pump(400);
    }

    static void selectTab(int index) throws Exception {
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(index).select();
        pump(300);
    }

    static int selectedTab() {
        return ((TabLayout) home.findViewById(R.id.tabLayout)).getSelectedTabPosition();
    }

    static MaterialDialog dialog() {
        // The cast fails if the latest dialog is a platform picker; pickTime and the date picker
        // in SalesTest read those themselves.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return dialog().getContentView().getText().toString();
    }

    static void press(DialogAction action) throws Exception {
        dialog().getActionButton(action).performClick();
        pump(300);
    }

    static String snackbar() {
        return ((TextView) home.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** A row as the list's adapter draws it, on screen or not. */
    static View row(RecyclerView list, int position) {
        // A fresh holder is created and bound straight from the adapter, so rows that the layout
        // never placed still report their texts.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each row's shown texts, joined with "|", one row a line. */
    static String rows(RecyclerView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            all.append(texts(row(list, i))).append('\n');
        }
        return all.toString();
    }

    private static String texts(View view) {
        // Gives a TextView's text plus "|", then its children's texts depth-first. A view that is
        // not VISIBLE gives "", and so do all its children, which keeps hidden labels out of
        // expected row strings.
        String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i));
        }
        return view.getVisibility() == View.VISIBLE ? s : "";
    }

    /** The row at position as laid out in the list (a layout pass is forced). */
    static RecyclerView.ViewHolder attached(RecyclerView list, int position) {
        // Forces a 480 by 2400 exact measure and layout so holders get attached; a position beyond
        // what fits that height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list.findViewHolderForAdapterPosition(position);
    }

    static void clickRow(RecyclerView list, int position) throws Exception {
        attached(list, position).itemView.performClick();
        pump(300);
    }

    /** An item of the MaterialDialog list the view opens. */
    static void pickItem(int id, int position) throws Exception {
        click(id);
        clickRow(dialog().getRecyclerView(), position);
    }

    static void chooseClient(String search) throws Exception {
        click(R.id.llInvoiceHeaderClient);
        View chooser = dialog().getCustomView();
        ((EditText) chooser.findViewById(R.id.etClientsSearch)).setText(search);
        clickRow((RecyclerView) chooser.findViewById(R.id.rvClients), 0);
    }

    static void pickTime(int hour, int minute) throws Exception {
        click(R.id.llInvoiceHeaderDeliveryTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** Products tab, FAB: a product found by text, its quantity and discount. */
    static void addProduct(String search, String quantity, String discount) throws Exception {
        selectTab(1);
        click(R.id.fab);
        View form = dialog().getCustomView();
        // The product search area is opened first, then the query is typed and the first match is
        // taken.
        form.findViewById(R.id.llSearchProduct).performClick();
        ((EditText) form.findViewById(R.id.etProductsMiniSearch)).setText(search);
        clickRow((RecyclerView) form.findViewById(R.id.rvProductsMini), 0);
        ((EditText) form.findViewById(R.id.etProductQty)).setText(quantity);
        ((EditText) form.findViewById(R.id.etProductDiscount)).setText(discount);
        press(DialogAction.POSITIVE);
    }

    /** A left swipe on a product line, as ItemTouchHelper reports it. */
    static void swipeLine(int position) throws Exception {
        RecyclerView list = (RecyclerView) find(R.id.rvInvoiceProducts);
        // Reads ItemTouchHelper's private callback by reflection and calls onSwiped directly, so
        // no touch gesture is needed. Every ItemTouchHelper decoration on the list receives the
        // LEFT swipe for the holder laid out at that position.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(attached(list, position), ItemTouchHelper.LEFT);
            }
        }
        pump(300);
    }

    static void pay(String amount) throws Exception {
        // Tab 2 holds the payment; the total-paid label opens an input dialog whose positive
        // button applies the amount.
        selectTab(2);
        click(R.id.tvInvoicePaymentTotalPaid);
        dialog().getInputEditText().setText(amount);
        press(DialogAction.POSITIVE);
    }

    /** Save, past the button's one-second double-tap guard. */
    static void save() throws Exception {
        // Waiting 1,100 ms of looper time before the click gets past the guard when save follows
        // another click closely.
        pump(1100);
        click(R.id.cpbNewInvoiceSave);
    }

    /** Events the sales screens post for others (details, sync). */
    public static class Catcher {
        /**
         * Kept in the order the bus delivers events; both event types go into the same list.
         */
        final List<Object> events = new ArrayList<>();

        Catcher() {
            // Registers when constructed, so only events posted after construction are caught.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(obtevik.al.bbd.data.event.OpenInvoiceDetailsEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(obtevik.al.bbd.data.event.StartOneOffTaskEvent event) {
            events.add(event);
        }
    }
}
