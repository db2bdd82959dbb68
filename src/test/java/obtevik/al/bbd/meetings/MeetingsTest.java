/*
 * Robolectric tests for the meetings, repairs, cars and car stock screens of HomeActivity, run
 * against a local test server started before each test. signIn keeps the activity and registers a
 * Posted collector on the default EventBus, so later asserts can read the sync tasks, details
 * events and snackbar messages the screens post. Helpers open a section through the navigation
 * drawer, lay out a list so rows exist at a given position, type into fields, choose a client in
 * the chooser dialog or a machine in the spinner, and tap a save button after moving the looper
 * clock forward one second. Results are checked both on screen and in Realm, and work that
 * finishes later, such as syncing with the server, is awaited with waitUntil.
 */
package obtevik.al.bbd.meetings;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import at.grabner.circleprogress.CircleProgressView;
import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.CarsAdapter;
import obtevik.al.bbd.data.event.OpenCarDetailsEvent;
import obtevik.al.bbd.data.event.OpenMeetingDetailsEvent;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.SearchMeetingEvent;
import obtevik.al.bbd.data.event.SearchRepairsEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ClientsExpresses;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.RepairUser;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;
import obtevik.al.bbd.home.meetings.MeetingsFragment;
import obtevik.al.bbd.home.repairs.NewRepairFragment;
import obtevik.al.bbd.home.repairs.RepairsFragment;

import static obtevik.al.bbd.AppTestSupport.idleFor;
import static obtevik.al.bbd.AppTestSupport.text;
import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /** What the screens post for others (sync, details, snackbars). */
    public static class Posted {
        /**
         * A copy-on-write list lets a test read it while events are added from whichever thread
         * posts them.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        /**
         * Task and car events are stored as strings such as "task 4" or "car 3", and snackbar
         * events as their message text, so tests compare plain values; details events are kept as
         * objects.
         */
        @Subscribe public void onMessage(StartOneOffTaskEvent e) { events.add("task " + e.getTaskType()); }
        @Subscribe public void onMessage(OpenMeetingDetailsEvent e) { events.add(e); }
        @Subscribe public void onMessage(OpenCarDetailsEvent e) { events.add("car " + e.getCarId()); }
        @Subscribe public void onMessage(ShowSnackBarMessageEvent e) { events.add(e.getMessage()); }
        /**
         * Throws on an empty list, so it is only called after an action that posts an event.
         */
        Object last() { return events.get(events.size() - 1); }
    }

    private HomeActivity home;
    private final Posted posted = new Posted();

    @Before
    public void startServer() {
        AppTestSupport.startServer();
    }

    private void signIn(String email, String password) throws Exception {
        home = AppTestSupport.signInToHome(email, password);
        // Registered after signing in, so events posted during sign-in are not captured.
        EventBus.getDefault().register(posted);
    }

    private View open(int section) throws Exception {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(section));
        idleFor(300);
        return screen();
    }

    private View screen() {
        // Returns the view of whichever fragment currently sits in the home container.
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer).getView();
    }

    private static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** The row at a position, laid out as the screen shows it. */
    private static View row(RecyclerView rv, int position) {
        // Height spec 0 is UNSPECIFIED, so the list measures as tall as all its rows at a 1080 px
        // width and the layout binds every position; without it, findViewHolderForAdapterPosition
        // can return null for a row that has not been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return text(row(rv, position), id);
    }

    private static int count(RecyclerView rv) {
        // A hidden list counts as 0 rows, whatever its adapter holds.
        return rv.getVisibility() == View.VISIBLE ? rv.getAdapter().getItemCount() : 0;
    }

    private void post(Object event) throws Exception {
        EventBus.getDefault().post(event);
        // Idles 300 ms so the screen's handlers run and the list updates before the next
        // assertion.
        idleFor(300);
    }

    private void fab() throws Exception {
        home.findViewById(R.id.fab).performClick();
        idleFor(300);
    }

    /** A pull on the list: the spinner shows until the screen has reloaded. */
    private void refresh() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout);
        // Turned on first so the check below proves the screen switched it off after reloading.
        swipe.setRefreshing(true);
        home.onRefresh();
        idleFor(200);
        assertFalse(swipe.isRefreshing());
    }

    private void type(int id, String value) {
        ((EditText) screen().findViewById(id)).setText(value);
    }

    /** Taps the client field, searches in the chooser and taps the first client found. */
    private void chooseClient(int field, String search) throws Exception {
        screen().findViewById(field).performClick();
        // The dialog's root view is reached through its client list, so the search field and the
        // list inside it can be found.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.rvClients).getRootView();
        ((EditText) dialog.findViewById(R.id.etClientsSearch)).setText(search);
        // Taps row 0, the first client that matches the search.
        row(list(dialog, R.id.rvClients), 0).performClick();
        idleFor(100);
    }

    /** Picks an item of the machine spinner's drop-down (0 is the "choose" placeholder). */
    private void chooseMachine(int item) {
        ListView popup = ((MaterialSpinner) screen().findViewById(R.id.sNewRepairMachine)).getListView();
        // The drop-down lists the machines without the placeholder, so item 1 is clicked at list
        // position 0.
        popup.performItemClick(popup, item - 1, item - 1);
    }

    private void save(int button) throws Exception {
        // The save buttons ignore a tap within a second of the last one (the looper's clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen().findViewById(button).performClick();
        idleFor(200);
    }

    private static Realm realm() {
        // Opens a Realm instance with the engine's configuration on each call.
        return Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    @Test
    public void meetingsOfTodaySearchRefreshAndOneClient() throws Exception {
        signIn("agent@bbd.al", "agent123");
        RecyclerView rv = list(open(R.string.menu_item_meetings), R.id.rvMeetings);
        // On opening, one meeting is listed for today.
        assertEquals(1, count(rv));
        assertEquals("Kafe Blloku", rowText(rv, 0, R.id.meetingClientName));

        // One client in a date range (Realm): only that client's meetings of those days.
        DateTime today = new DateTime();
        // A search for client 1 over the last ten days is answered from Realm at once.
        post(new SearchMeetingEvent(1, today.minusDays(10), today, false));
        assertEquals(1, count(rv));
        assertEquals("Bar Kafe Sky", rowText(rv, 0, R.id.meetingClientName));
        // Older than the local window: the server answers, newest first.
        post(new SearchMeetingEvent(0, today.minusDays(120), today.minusDays(60), false));
        final RecyclerView meetings = rv;
        waitUntil(() -> count(meetings) == 2);
        assertEquals("Restorant Piazza", rowText(rv, 0, R.id.meetingClientName));
        assertEquals("Restorant Oda", rowText(rv, 1, R.id.meetingClientName));

        refresh();
        // After the refresh the list holds 9 meetings, and a tap on a row posts a meeting details
        // event.
        assertEquals(9, count(rv));
        row(rv, 0).performClick();
        assertTrue(posted.last() instanceof OpenMeetingDetailsEvent);

        // Opened for one client (client details): that client's meetings, not the agent's day.
        MeetingsFragment forClient = MeetingsFragment.newInstance();
        // The client's local id and online id are both 1 here.
        forClient.setClientId(1, 1);
        post(new OpenNewFragmentEvent(forClient));
        rv = list(screen(), R.id.rvMeetings);
        assertEquals(2, count(rv));
        assertEquals("Bar Kafe Sky", rowText(rv, 1, R.id.meetingClientName));
    }

    @Test
    public void newMeetingIsStoredAndGivesTheClientAPlace() throws Exception {
        signIn("agent@bbd.al", "agent123");
        open(R.string.menu_item_meetings);
        // A location is given before the client's coordinates are zeroed, so the save can fill
        // them from the device position.
        AppTestSupport.giveLocation(home);
        realm().executeTransaction(r -> {
            Client client = r.where(Client.class).equalTo("id", 2).findFirst();
            client.setLatitude(0);
            client.setLongitude(0);
        });
        fab();
        chooseClient(R.id.llNewMeetingClientValue, "blloku");
        assertEquals("Kafe Blloku", text(screen(), R.id.tvNewMeetingClientValue));
        type(R.id.etNewMeetingNotes, "Prova e kafes");
        save(R.id.cpbNewMeetingSave);
        // A successful save ends with an OpenMeetingDetailsEvent, and task 2 must have been posted
        // along the way.
        waitUntil(() -> posted.last() instanceof OpenMeetingDetailsEvent);
        assertTrue(posted.events.contains("task 2"));
        Meeting meeting = realm().where(Meeting.class).equalTo("notes", "Prova e kafes").findFirst();
        assertEquals(2, meeting.getClientId());
        // The stored meeting belongs to client 2 and user 5.
        assertEquals(5, meeting.getUserId());
        // Client 2 now has latitude 41.3275 from the given location and is marked unsynced, so its
        // new place still has to be sent.
        assertFalse(realm().where(Client.class).equalTo("id", 2).equalTo("latitude", 41.3275).findFirst().isSync());
        // HomeActivity sends the meeting to the server.
        waitUntil(() -> meeting.isSync());
    }

    @Test
    public void repairsListSearchAndRefresh() throws Exception {
        signIn("agent@bbd.al", "agent123");
        final RecyclerView rv = list(open(R.string.menu_item_repairs), R.id.rvRepairs);
        // Five repairs are listed when the screen opens.
        assertEquals(5, count(rv));
        assertEquals("Bar Kafe Sky", rowText(rv, 0, R.id.repairClient));

        DateTime today = new DateTime();
        // A search for client 3 over the last five days is answered locally with one repair.
        post(new SearchRepairsEvent(3, today.minusDays(5), today));
        assertEquals(1, count(rv));
        assertEquals("Restorant Piazza", rowText(rv, 0, R.id.repairClient));
        // A range from 60 to 30 days back comes from the server, so the test waits until the
        // single expected row is shown.
        post(new SearchRepairsEvent(0, today.minusDays(60), today.minusDays(30)));
        waitUntil(() -> count(rv) == 1 && rowText(rv, 0, R.id.repairClient).equals("Kafe Blloku"));
        // The refresh drops the search and shows all 5 repairs again.
        refresh();
        assertEquals(5, count(rv));
    }

    @Test
    public void newRepairFromTheChooserAndForAGivenClient() throws Exception {
        signIn("agent@bbd.al", "agent123");
        AppTestSupport.giveLocation(home);
        // A client made on the device and sent since: its local id differs from its online id.
        final Gson gson = new Gson();
        realm().executeTransaction(r -> {
            // The client has local id 40 and online id 13; the machine link names client 13, so
            // machines are found through the online id.
            r.copyToRealmOrUpdate(gson.fromJson("{id:40,idOnline:13,name:'Kafe e Re',uuid:'k40',latitude:41.3,longitude:19.8}", Client.class));
            r.copyToRealmOrUpdate(gson.fromJson("{id:100,clientId:13,expressMachineId:4}", ClientsExpresses.class));
        });
        open(R.string.menu_item_repairs);
        fab();
        chooseClient(R.id.llNewRepairClientValue, "kafe e re");
        MaterialSpinner machines = (MaterialSpinner) screen().findViewById(R.id.sNewRepairMachine);
        // The spinner holds the placeholder and the one machine linked to the client.
        assertEquals("[Zgjidhni…, Fiorenzato F64 E]", machines.getItems().toString());
        chooseMachine(1);
        type(R.id.etNewRepairNotes, "Pastrim i mullirit");
        save(R.id.cpbNewRepairSave);
        waitUntil(() -> screen().findViewById(R.id.rvRepairs) != null);
        assertTrue(posted.events.contains("task 4"));
        // The highest repair id is the repair just saved.
        int repairId = realm().where(Repair.class).max("id").intValue();
        // A RepairUser row is stored for the new repair with the signed-in user's first name.
        assertEquals("Klodian", realm().where(RepairUser.class).equalTo("repairId", repairId).findFirst().getFirstName());
        // Saved unsynced, then sent by HomeActivity.
        Repair repair = realm().where(Repair.class).equalTo("id", repairId).findFirst();
        waitUntil(() -> repair.isSync());
        RecyclerView rv = list(screen(), R.id.rvRepairs);
        // Back on the list there are 6 repairs, with the new one first.
        assertEquals(6, count(rv));
        assertEquals("Kafe e Re", rowText(rv, 0, R.id.repairClient));
        assertEquals("Fiorenzato F64 E", rowText(rv, 0, R.id.repairMachine));

        // Handed in by client details: the same machines, and the repair names the same client.
        NewRepairFragment forClient = NewRepairFragment.newInstance();
        // The client is handed in before the fragment is shown, so its name fills the client field
        // without the chooser.
        forClient.setSelectedClient(realm().where(Client.class).equalTo("id", 40).findFirst());
        post(new OpenNewFragmentEvent(forClient));
        assertEquals("Kafe e Re", text(screen(), R.id.tvNewRepairClientValue));
        chooseMachine(1);
        type(R.id.etNewRepairNotes, "Kontroll");
        save(R.id.cpbNewRepairSave);
        waitUntil(() -> screen().findViewById(R.id.rvRepairs) != null);
        // The repair stores the client's local id 40, not its online id 13.
        assertEquals(40, realm().where(Repair.class).equalTo("notes", "Kontroll").findFirst().getClientId());
    }

    @Test
    public void carsSortedByPlateWithOwnersAndSearch() throws Exception {
        // The cars screen is opened with an admin account.
        signIn("admin@bbd.al", "admin123");
        RecyclerView rv = list(open(R.string.menu_item_cars), R.id.rvCars);
        assertEquals(4, count(rv));
        assertEquals("AA 123 BB", rowText(rv, 0, R.id.carPlate));
        assertEquals("Klodian Meta", rowText(rv, 0, R.id.carOwner));
        assertEquals("AD 321 GH", rowText(rv, 3, R.id.carPlate));
        // Pull-to-refresh is turned off on the cars screen.
        assertFalse(home.findViewById(R.id.swipeRefreshLayout).isEnabled());

        // The search "ac 7" matches one car, and tapping it posts the details event for car 3.
        type(R.id.etCarsSearch, "ac 7");
        assertEquals(1, count(rv));
        assertEquals("Gent Marku", rowText(rv, 0, R.id.carOwner));
        row(rv, 0).performClick();
        assertEquals("car 3", posted.last());
    }

    @Test
    public void carStockWithSearchDialogAndRefresh() throws Exception {
        signIn("agent@bbd.al", "agent123");
        RecyclerView rv = list(open(R.string.menu_item_inventory), R.id.rvInventoryItems);
        // Nine stock items are listed when the screen opens.
        assertEquals(9, count(rv));

        type(R.id.etCarInventorySearch, "classic");
        assertEquals(1, count(rv));
        assertEquals("Kafe Espresso Classic 1kg", rowText(rv, 0, R.id.productName));
        row(rv, 0).performClick();
        idleFor(100);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.circleView).getRootView();
        // Initial 40 minus sold 4 gives an actual amount of 36.
        assertEquals("40.00", text(dialog, R.id.tvInventoryItemInfoInitialAmount));
        assertEquals("4.00", text(dialog, R.id.tvInventoryItemInfoSoldAmount));
        assertEquals("36.00", text(dialog, R.id.tvInventoryItemInfoActualAmount));
        CircleProgressView share = (CircleProgressView) dialog.findViewById(R.id.circleView);
        // The circle shows the share sold: 4 / 40 = 0.1.
        assertEquals(0.1f, share.getCurrentValue() / share.getMaxValue(), 1e-6);

        refresh();
        assertEquals(9, count(rv));
    }

    @Test
    public void newScreensRefuseIncompleteInput() throws Exception {
        signIn("agent@bbd.al", "agent123");
        // No location permission: the position is unknown.
        open(R.string.menu_item_meetings);
        fab();
        type(R.id.etNewMeetingNotes, "Shënim");
        save(R.id.cpbNewMeetingSave);
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), posted.last());
        chooseClient(R.id.llNewMeetingClientValue, "sky");
        save(R.id.cpbNewMeetingSave);
        assertEquals(home.getString(R.string.snackbar_no_gps_error_message), posted.last());
        screen().findViewById(R.id.llNewMeetingDateValue).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime yesterday = new DateTime().minusDays(1);
        // The picker takes a zero-based month, so getMonthOfYear() - 1 selects yesterday's month.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        idleFor(100);
        // A past date is refused with a snackbar, and the date field keeps today's date in the
        // format style 1.
        assertEquals(home.getString(R.string.snackbar_date_invalid), posted.last());
        assertEquals(ObtevikEngine.getDateToString(home, new DateTime(), 1), text(screen(), R.id.tvNewMeetingDateValue));

        open(R.string.menu_item_repairs);
        fab();
        chooseClient(R.id.llNewRepairClientValue, "sky");
        type(R.id.etNewRepairNotes, "Shënim");
        // The repair save is refused while no machine is chosen, then for the missing position
        // once a machine is picked.
        save(R.id.cpbNewRepairSave);
        assertEquals(home.getString(R.string.snackbar_fill_all_fields), posted.last());
        chooseMachine(2);
        save(R.id.cpbNewRepairSave);
        assertEquals(home.getString(R.string.snackbar_no_gps_error_message), posted.last());
        // Zero in total: no meeting and no repair with that note was stored.
        assertEquals(0, realm().where(Meeting.class).equalTo("notes", "Shënim").findAll().size()
                + realm().where(Repair.class).equalTo("notes", "Shënim").findAll().size());
    }

    @Test
    public void aCarAddedToTheCarsListShowsAsItsLastRow() throws Exception {
        signIn("admin@bbd.al", "admin123");
        RecyclerView rv = list(open(R.string.menu_item_cars), R.id.rvCars);
        ((CarsAdapter) rv.getAdapter()).add(new Gson().fromJson("{\"id\": 99, \"plate\": \"AE 555 ZZ\"}", Car.class));
        assertEquals(5, count(rv));
        // The new car shows at position 4 as the last row, not placed among the others by plate.
        assertEquals("AE 555 ZZ", rowText(rv, 4, R.id.carPlate));
    }

    @Test
    public void repairsOfAClientAreAskedByItsOnlineId() throws Exception {
        signIn("agent@bbd.al", "agent123");
        // Made on the device (local id 40) and sent since: the server knows it as client 3.
        realm().executeTransaction(r -> r.copyToRealmOrUpdate(new Gson().fromJson("{id:40,idOnline:3,name:'Restorant Piazza',uuid:'k40'}", Client.class)));
        RepairsFragment forClient = RepairsFragment.newInstance();
        // Local id 40, online id 3: the list must show the one repair the server holds for client
        // 3.
        forClient.setClientId(40, 3);
        post(new OpenNewFragmentEvent(forClient));
        final RecyclerView rv = list(screen(), R.id.rvRepairs);
        waitUntil(() -> count(rv) == 1);
        assertEquals("Restorant Piazza", rowText(rv, 0, R.id.repairClient));
    }

    @Test
    public void leavingTheNewRepairRightAfterItsSave() throws Exception {
        signIn("agent@bbd.al", "agent123");
        AppTestSupport.giveLocation(home);
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, so a crash
        // after back is pressed can be asserted.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        open(R.string.menu_item_repairs);
        fab();
        chooseClient(R.id.llNewRepairClientValue, "sky");
        chooseMachine(1);
        type(R.id.etNewRepairNotes, "Larguar shpejt");
        save(R.id.cpbNewRepairSave);
        waitUntil(() -> posted.events.contains("task 4"));
        // Back before the success animation ends: the list stays shown and the app open.
        home.onBackPressed();
        // 1.5 s lets the animation and any delayed work finish before the default handler is
        // restored.
        idleFor(1500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // No exception was caught, the activity is not finishing and the repairs list is shown.
        assertEquals("[]", crashes.toString());
        assertFalse(home.isFinishing());
        assertTrue(screen().findViewById(R.id.rvRepairs) != null);
    }
}
