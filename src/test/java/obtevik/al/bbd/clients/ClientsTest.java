/*
 * Robolectric tests that sign in as a given role, drive HomeActivity through its navigation menu
 * and fragment container, and check the client list, the daily route plan, the new and update
 * client form, agent details and the maps against Realm and the test server's answers. Each test
 * gets a fresh default bus and a running server in newBus. closeHome ends the activity that signIn
 * built, so every test must call signIn before anything else. The helpers act on whichever
 * fragment the home container holds at that moment, and they idle the main looper after each
 * action so that posted work and fragment transactions settle before an assertion reads the
 * screen.
 */
package obtevik.al.bbd.clients;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

import io.realm.Realm;
import obtevik.al.bbd.AppTestSupport;
import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.StreetsAdapter;
import obtevik.al.bbd.data.event.OpenClientDetailsEvent;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.models.api.BusinessType;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.IndustryType;
import obtevik.al.bbd.data.models.api.Street;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;
import obtevik.al.bbd.home.charts.FirstChartFragment;
import obtevik.al.bbd.home.clients.NewClientFragment;
import obtevik.al.bbd.home.marketing.MarketingFragment;
import obtevik.al.bbd.home.meetings.MeetingsFragment;
import obtevik.al.bbd.home.repairs.RepairsFragment;
import obtevik.al.bbd.home.sales.InvoicesFragment;
import obtevik.al.bbd.home.users.UserDetailsFragment;
import obtevik.al.bbd.intro.IntroActivity;

import static obtevik.al.bbd.AppTestSupport.idleFor;
import static obtevik.al.bbd.AppTestSupport.text;
import static obtevik.al.bbd.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients, daily plan, route, new and updated client, agents, agent details and map. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Set by signIn and used again by closeHome and by the tests that recreate the activity.
     */
    ActivityController<HomeActivity> controller;
    /**
     * Taken again after each recreate, because the controller then holds a new activity instance.
     */
    HomeActivity home;
    /**
     * The client id from the last OpenClientDetailsEvent this test received; it stays 0 until the
     * test registers itself on the bus.
     */
    int openedClientId;

    /** A new default bus: screens of earlier tests that were never stopped would answer on the old one. */
    @Before
    public void newBus() throws Exception {
        AppTestSupport.newBus();
        // Sign-in, the screens and fromServer all reach this server, and one test stops it partway
        // through.
        AppTestSupport.startServer();
    }

    @After
    public void closeHome() {
        // This relies on signIn having set the controller; a test that never signs in would fail
        // here.
        controller.pause().stop().destroy();
    }

    /** As AppTestSupport.signInToHome, keeping the controller. */
    void signIn(String email, String password) throws Exception {
        // The sign-in finishes asynchronously, so the intro activity is polled until it has
        // started its next activity.
        ActivityController<IntroActivity> intro = AppTestSupport.startAndSignIn(email, password);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(intro.get()).getNextStartedActivity()) != null);
        // HomeActivity is built from the exact intent the intro screen started, so whatever that
        // intent carries reaches it.
        controller = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        home = controller.get();
        idleFor(300);
    }

    void openMenu(int title) throws Exception {
        // The activity's menu handler is called directly with the item found by its title id, as a
        // tap in the drawer would do.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(title));
        idleFor(300);
    }

    /**
     * The fragment changes with each navigation, so callers look it up again each time rather than
     * keep a reference.
     */
    Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer);
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    void back() throws Exception {
        home.onBackPressed();
        idleFor(300);
    }

    void open(Fragment fragment) throws Exception {
        // The fragment is opened through an OpenNewFragmentEvent on the default bus rather than
        // through a direct fragment transaction.
        EventBus.getDefault().post(new OpenNewFragmentEvent(fragment));
        idleFor(300);
    }

    Realm realm() {
        // Uses the app's own Realm configuration, so queries see what the screens have written.
        return Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    void fab() throws Exception {
        home.findViewById(R.id.fab).performClick();
        idleFor(300);
    }

    void click(int id) throws Exception {
        view(id).performClick();
        idleFor(300);
    }

    RecyclerView list(int id, int rows) throws Exception {
        // Waits until the adapter holds exactly the given number of rows and at least one child is
        // laid out, so callers can read rows with getChildAt. The view is looked up again on each
        // poll.
        waitUntil(() -> ((RecyclerView) view(id)).getAdapter().getItemCount() == rows && ((RecyclerView) view(id)).getChildCount() > 0);
        return (RecyclerView) view(id);
    }

    void type(int id, String value) throws Exception {
        ((EditText) view(id)).setText(value);
        idleFor(100);
    }

    /** Picks an item as a tap in the MaterialSpinner's drop-down does (it leaves the shown item out). */
    void choose(int id, int index) {
        MaterialSpinner spinner = (MaterialSpinner) view(id);
        // The drop-down leaves out the item that is already shown, so the rows after it move up by
        // one. With item 0 shown, index 2 is row 1; with item 3 shown, index 2 stays row 2.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        // The row number is passed as both the position and the id, with no view.
        spinner.getListView().performItemClick(null, row, row);
    }

    String snackbarAfterSave() throws Exception {
        // Moves the main looper's clock a second ahead before the tap. After it, 900 ms are left
        // for the save to answer, and the snackbar is then read from the home coordinator rather
        // than from the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.cpbNewClientSave);
        idleFor(900);
        return text(home.findViewById(R.id.homeCoordinator), android.support.design.R.id.snackbar_text);
    }

    JsonElement fromServer(String path) throws Exception {
        // Reads the path through the engine's own request code and base URL, so the assertions
        // compare the screens with what the server actually returns rather than with fixed values.
        return new JsonParser().parse(new InputStreamReader(ObtevikEngine.retrieveStream(ObtevikEngine.getBaseUrl(home) + path).getInputStream()));
    }

    Client client(String field, String value) {
        return realm().where(Client.class).equalTo(field, value).findFirst();
    }

    List<Marker> markers(int count) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil(() -> map[0] != null && map[0].getMarkers().size() == count);
        return map[0].getMarkers();
    }

    /** The map's markers: one at each place the server gives, in its order. */
    List<Marker> markersAt(JsonArray places) throws Exception {
        List<Marker> markers = markers(places.size());
        // Markers are matched to places by index, so the map must keep the server's order.
        // Positions must agree to within 1e-9 degrees.
        for (int i = 0; i < places.size(); i++) {
            JsonObject place = places.get(i).getAsJsonObject();
            assertEquals(place.get("latitude").getAsDouble(), markers.get(i).getPosition().latitude, 1e-9);
            assertEquals(place.get("longitude").getAsDouble(), markers.get(i).getPosition().longitude, 1e-9);
        }
        return markers;
    }

    @Test
    public void clientListSearchAndTheDailyPlanOfARouteDay() throws Exception {
        signIn("agent@bbd.al", "agent123");
        openMenu(R.string.menu_item_customers);
        // The full list must show every client stored in Realm.
        int all = realm().where(Client.class).findAll().size();
        list(R.id.rvClients, all);
        // A lowercase query still finds the capitalised name, leaving one row.
        type(R.id.etClientsSearch, "blloku");
        assertEquals("Kafe Blloku", text(list(R.id.rvClients, 1).getChildAt(0), R.id.clientName));
        // A refresh brings back every row, and the next list call waits for them.
        home.onRefresh();
        list(R.id.rvClients, all);

        openMenu(R.string.menu_item_user_route);
        // Row 0 of the days is tapped, which matches day 1 in the plan path below.
        list(R.id.rvDaysOfWeek, 7).getChildAt(0).performClick();
        // Monday's plan as the server gives it; clients not yet visited are marked.
        JsonArray plan = fromServer("/users/5/get-daily-plan/1").getAsJsonArray();
        // Collects the names of unvisited clients, each followed by ";", so that a row's name plus
        // ";" can be looked up. For example, unvisited A and B give "A;B;".
        String unvisited = "";
        for (JsonElement c : plan) {
            unvisited += c.getAsJsonObject().get("visited").getAsBoolean() ? "" : c.getAsJsonObject().get("name").getAsString() + ";";
        }
        RecyclerView rv = list(R.id.rvClients, plan.size());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A row counts as marked only when its background is exactly the red_200 colour.
            boolean red = ((ColorDrawable) row.getBackground()).getColor() == ContextCompat.getColor(home, R.color.red_200);
            // Each row must be red exactly when its client is among the unvisited ones.
            assertEquals(unvisited.contains(text(row, R.id.clientName) + ";"), red);
        }
        // The add button is hidden on a day's plan.
        assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());
        type(R.id.etClientsSearch, "piazza");
        assertEquals("Restorant Piazza", text(list(R.id.rvClients, 1).getChildAt(0), R.id.clientName));
        home.onRefresh();
        list(R.id.rvClients, plan.size());
        // Back on the route, the seven days are listed once.
        back();
        list(R.id.rvDaysOfWeek, 7);

        // Agents may not make clients: the form tells them so.
        openMenu(R.string.menu_item_customers);
        fab();
        // For the agent role, the add button on the client list shows a dialog instead of the
        // form.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.invoice_create_edit_client_now_allowed_content), dialog.getContentView().getText().toString());
    }

    /**
     * This is called only after newClientRulesSaveAndUpdate registers the test on the bus, and it
     * records which client's details were opened.
     */
    @Subscribe
    public void onMessage(OpenClientDetailsEvent event) {
        openedClientId = event.getClientId();
    }

    @Test
    public void newClientRulesSaveAndUpdate() throws Exception {
        signIn("admin@bbd.al", "admin123");
        openMenu(R.string.menu_item_customers);
        fab();
        type(R.id.etClientName, "Kafe Dajti");
        // A save with only the name filled in is refused, and the client is not stored.
        assertEquals("Plotësoni fushat: Personi i kontaktit, Lloji i biznesit, Lloji i industrisë, Adresa, Qyteti.", snackbarAfterSave());
        type(R.id.etClientContactName, "Ilir Hasa");
        // Spinner indexes are not ids: as the assertion further down shows, business index 2 is
        // saved as id 2, while industry index 2 is saved as id 4.
        choose(R.id.sBusinessType, 2);
        choose(R.id.sIndustryType, 2);
        choose(R.id.sClientCity, 1);
        // Tapping the address opens a street picker dialog, whose search box filters the streets
        // before row 0 is tapped.
        click(R.id.llClientAddress);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.etStreetsSearch)).setText("kav");
        idleFor(300);
        ((RecyclerView) dialog.getCustomView().findViewById(R.id.rvStreets)).getChildAt(0).performClick();
        idleFor(100);
        assertEquals("Rruga e Kavajës", text(current().getView(), R.id.tvClientAddress));
        // Picking a street also closes the picker.
        assertTrue(!dialog.isShowing());
        type(R.id.etClientNuis, "M1234");
        // A five-character value is refused before any check for a duplicate NUIS.
        assertEquals("NIPTI duhet të jetë 10 karaktere ose bosh.", snackbarAfterSave());
        // Online the server is asked; offline the local clients are checked, ignoring case.
        type(R.id.etClientNuis, "K81234567A");
        assertEquals("Ky NIPT i përket Bar Kafe Sky.", snackbarAfterSave());
        // With no active network the form takes its offline path. The same NUIS typed in lower
        // case must still be matched.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(R.id.etClientNuis, "k81234567a");
        assertEquals("Ky NIPT i përket Bar Kafe Sky.", snackbarAfterSave());
        // None of the refused saves has stored the client.
        assertNull(client("name", "Kafe Dajti"));

        // With no location fix the save is refused; with one it goes through at that position.
        type(R.id.etClientNuis, "M12345678Z");
        // A valid NUIS with no location fix is still refused.
        assertEquals(home.getString(R.string.snackbar_no_gps_error_message), snackbarAfterSave());
        assertNull(client("name", "Kafe Dajti"));
        AppTestSupport.giveLocation(home);
        // A refused tap asks for the location again; the tap after it has the fix.
        assertEquals(home.getString(R.string.snackbar_no_gps_error_message), snackbarAfterSave());
        // Registering here means onMessage catches the details event of the save that succeeds
        // next.
        EventBus.getDefault().register(this);
        snackbarAfterSave();
        waitUntil(() -> openedClientId != 0);
        Client client = client("name", "Kafe Dajti");
        assertEquals(client.getId(), openedClientId);
        assertEquals("Ilir Hasa 2 4 4 Tiranë M12345678Z", client.getContactName() + " " + client.getBusinessTypeId() + " "
                + client.getIndustryTypeId() + " " + client.getStreetId() + " " + client.getCity() + " " + client.getNuis());
        // The client is stored at the position that giveLocation supplied, 41.3275 and 19.8187.
        assertEquals(client.getId(), realm().where(Client.class).equalTo("latitude", 41.3275).equalTo("longitude", 19.8187).findFirst().getId());
        // HomeActivity sends it to the server.
        waitUntil(() -> client.isSync());

        // Update: a business type whose id is not its place in the list.
        realm().executeTransaction(realm -> {
            // Ids 9 and 90 do not match their places in the spinner lists, so the form must select
            // by id when it fills in client 4.
            realm.copyToRealmOrUpdate(new Gson().fromJson("{id: 9, name: 'Dyqan'}", BusinessType.class));
            realm.copyToRealmOrUpdate(new Gson().fromJson("{id: 90, name: 'Market', businessTypeId: 9}", IndustryType.class));
            realm.where(Client.class).equalTo("id", 4).findFirst().setBusinessTypeId(9);
            realm.where(Client.class).equalTo("id", 4).findFirst().setIndustryTypeId(90);
        });
        // As the invoice's "update this client" dialog opens the form.
        ObtevikEngine.setSelectedClientId(4);
        // In update mode the form loads the client whose id the engine has selected, here 4.
        NewClientFragment form = new NewClientFragment();
        form.setIsUpdate(true);
        open(form);
        View v = current().getView();
        // The spinners must show the names belonging to ids 9 and 90, not the entries at positions
        // 9 and 90.
        assertEquals("Hotel Diplomat Dyqan Market Tiranë Rruga e Kavajës 101", text(v, R.id.etClientName) + " " + text(v, R.id.sBusinessType)
                + " " + text(v, R.id.sIndustryType) + " " + text(v, R.id.sClientCity) + " " + text(v, R.id.tvClientAddress));
        type(R.id.etClientContactName, "Mira Rama");
        // A saved client opens its details, so no snackbar is left to read.
        click(R.id.cpbNewClientSave);
        // The save is complete once Realm holds the new contact name.
        waitUntil(() -> client("contactName", "Mira Rama") != null);
        Client updated = client("contactName", "Mira Rama");
        // The update keeps id 4 and industry 90, so no list position has replaced the id.
        assertEquals("4 90", updated.getId() + " " + updated.getIndustryTypeId());
    }

    @Test
    public void agentsAgentDetailsAndMaps() throws Exception {
        signIn("supervisor@bbd.al", "supervisor123");
        openMenu(R.string.menu_item_agents);
        // The agent list must show every user stored in Realm.
        list(R.id.rvUsers, realm().where(User.class).findAll().size());
        type(R.id.etUsersSearch, "meta");
        View row = list(R.id.rvUsers, 1).getChildAt(0);
        assertEquals("Klodian Meta AA 123 BB Tiranë", text(row, R.id.userFullName) + " " + text(row, R.id.userPlateNumber)
                + " " + text(row, R.id.userSector));
        // The details load after the tap, so the test waits for the data panel to become visible.
        row.performClick();
        waitUntil(() -> view(R.id.llUserDetailsData).getVisibility() == View.VISIBLE);
        View v = current().getView();
        // The expected type text is whatever the engine's getTypeString gives for type 5.
        assertEquals("Klodian Besnik Gjoka " + ObtevikEngine.getTypeString(5), text(v, R.id.tvUserDetailsFirstNameValue) + " "
                + text(v, R.id.tvUserDetailsSupervisorValue) + " " + text(v, R.id.tvUserDetailsTypeValue));
        // The expected total is the server's last invoice value, formatted by formatAmount and
        // followed by " L".
        JsonObject invoice = fromServer("/users/5/activities").getAsJsonObject().getAsJsonObject("responseData").getAsJsonObject("lastInvoice");
        assertEquals(ObtevikEngine.formatAmount(invoice.get("value").getAsDouble()) + " L", text(v, R.id.clientInvoiceTotalAmount));

        // The daily report opens in the browser, at the server's address.
        click(R.id.tvUserDetailsReport);
        // The report button starts a VIEW intent rather than opening a fragment.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address is the server's base URL with user id 5 and a fixed code as query
        // parameters.
        assertEquals(ObtevikEngine.getBaseUrl(home) + "/api/daily_activity?user_id=5&secret_code=bbd-raport-2026", intent.getDataString());
        assertEquals(0, ObtevikEngine.retrieveStream(intent.getDataString()).getStatus());

        // The map shows the agent where the server last saw him.
        click(R.id.ivUserDetailsWatchOnMap);
        // The agent's map holds exactly one marker, and its latitude must match the server's
        // coordinates for user 5.
        Marker agent = markers(1).get(0);
        assertEquals("Klodian Meta", agent.getTitle());
        assertEquals(fromServer("/user-coordinates/5").getAsJsonObject().get("latitude").getAsDouble(), agent.getPosition().latitude, 1e-9);
        back();

        // Screens and buttons are paired by index: each button must open its matching fragment
        // class, and back must return to the details.
        Class<?>[] screens = {FirstChartFragment.class, MarketingFragment.class, InvoicesFragment.class, RepairsFragment.class,
                MeetingsFragment.class};
        int[] buttons = {R.id.tvUserDetailsCharts, R.id.tvUserDetailsMarketing, R.id.tvUserDetailsViewAllInvoices,
                R.id.tvUserDetailsViewAllRepairs, R.id.tvUserDetailsViewAllMeetings};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(screens[i], current().getClass());
            back();
        }

        // The menu's maps of the agents and of the clients, with a client's popup.
        openMenu(R.string.menu_item_agents_map);
        // The agents' map must hold one marker for each subordinate that the server lists for user
        // 4.
        markersAt(fromServer("/user-coordinates/4/subordinates").getAsJsonArray());
        openMenu(R.string.menu_item_customers_map);
        // The first client marker is clicked through the map, which must open a popup for that
        // client.
        Marker client = markersAt(fromServer("/client-coordinates?user_id=4").getAsJsonArray()).get(0);
        ((MapView) view(R.id.mapView)).getMapAsync(map -> map.clickMarker(client));
        idleFor(100);
        MaterialDialog popup = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(client.getTitle(), popup.getTitleView().getText().toString());
        // The popup's content is the app's string filled with the marker's own latitude and
        // longitude.
        assertEquals(home.getString(R.string.map_client_popup_content, client.getPosition().latitude, client.getPosition().longitude),
                popup.getContentView().getText().toString());
    }

    @Test
    public void aStreetAddedToTheStreetChooserShowsAsARow() throws Exception {
        signIn("admin@bbd.al", "admin123");
        openMenu(R.string.menu_item_customers);
        fab();
        choose(R.id.sClientCity, 1);
        click(R.id.llClientAddress);
        // The street list inside the picker dialog that the address tap opened.
        RecyclerView streets = (RecyclerView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.rvStreets);
        int rows = streets.getAdapter().getItemCount();
        ((StreetsAdapter) streets.getAdapter()).add(new Gson().fromJson("{\"id\": 99, \"name\": \"Rruga e Re\"}", Street.class));
        assertEquals(rows + 1, streets.getAdapter().getItemCount());
    }

    @Test
    public void agentDetailsWithNoAgentLeftIgnoreTheButtons() throws Exception {
        signIn("supervisor@bbd.al", "supervisor123");
        openMenu(R.string.menu_item_agents);
        // Opens the details of the first agent in the list.
        list(R.id.rvUsers, realm().where(User.class).findAll().size()).getChildAt(0).performClick();
        waitUntil(() -> view(R.id.llUserDetailsData).getVisibility() == View.VISIBLE);
        // Android ended the app in the background: the screens come back, the agent kept in
        // memory does not.
        ObtevikEngine.setSelectedUser(null);
        // Recreating rebuilds the activity and restores its fragments, so home must be taken from
        // the controller again.
        controller.recreate();
        home = controller.get();
        idleFor(300);
        // With no selected user, each of these buttons must leave the user details screen in
        // place.
        for (int button : new int[]{R.id.tvUserDetailsReport, R.id.tvUserDetailsCharts, R.id.tvUserDetailsMarketing}) {
            click(button);
            assertEquals(UserDetailsFragment.class, current().getClass());
        }
        // The report button must not have started a browser intent either.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void dailyPlanWithNoAnswerFromTheServer() throws Exception {
        signIn("agent@bbd.al", "agent123");
        openMenu(R.string.menu_item_user_route);
        // The server is stopped after the day list has loaded but before a day is tapped.
        AppTestSupport.stopServer();
        // The request fails: the message shows and the loading stops.
        list(R.id.rvDaysOfWeek, 7).getChildAt(0).performClick();
        // Leaves time for the failing request to end and its snackbar to appear.
        idleFor(1000);
        assertEquals(home.getString(R.string.snackbar_api_request_failed), text(home.findViewById(R.id.homeCoordinator), android.support.design.R.id.snackbar_text));
        assertEquals(View.GONE, view(R.id.clientsLoading).getVisibility());
        // The device turns before the next answer comes: the screen that asked is gone.
        back();
        list(R.id.rvDaysOfWeek, 7).getChildAt(1).performClick();
        // Commits the navigation to the clients screen before the recreate, so that the recreated
        // activity restores that screen while its request is still pending.
        home.getSupportFragmentManager().executePendingTransactions();
        home = controller.recreate().get();
        idleFor(1000);
        // The restored screen must be the clients list, without a crash from the answer meant for
        // the old one.
        assertEquals(obtevik.al.bbd.home.clients.ClientsFragment.class, current().getClass());
    }

    @Test
    public void updateFormOfAMissingClientAndLeavingRightAfterASave() throws Exception {
        signIn("admin@bbd.al", "admin123");
        // A location is given up front so that the later save is not refused for lack of a fix.
        AppTestSupport.giveLocation(home);
        // A client the device does not have: the form makes a new client instead.
        ObtevikEngine.setSelectedClientId(999);
        NewClientFragment missing = new NewClientFragment();
        missing.setIsUpdate(true);
        open(missing);
        // The toolbar must show the new-client title, and the name field must be empty.
        assertEquals(home.getString(R.string.client_toolbar_new_client), ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("", text(current().getView(), R.id.etClientName));
        back();

        // The form is left while the save shows it is done.
        List<Throwable> crashes = new java.util.ArrayList<>();
        // The old default handler is kept so it can be put back in finally and later tests are
        // unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown uncaught on any thread from here on is collected instead of ending
        // the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ObtevikEngine.setSelectedClientId(4);
            NewClientFragment form = new NewClientFragment();
            form.setIsUpdate(true);
            open(form);
            type(R.id.etClientContactName, "Mira Rama");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The click skips the usual idle, so the back press can come while the save is still
            // finishing on the screen.
            view(R.id.cpbNewClientSave).performClick();
            waitUntil(() -> client("contactName", "Mira Rama") != null);
            // The form is left as soon as Realm shows the save.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            idleFor(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list prints as "[]", meaning that no thread crashed.
        assertEquals("[]", crashes.toString());
    }
}
