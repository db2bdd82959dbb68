/*
 * Runs the home screen as one activity that swaps screens in a single container and serves them
 * through EventBus. Screens post events, and the activity handles each on the main thread, but
 * only while it is registered between onStart and onStop. A SetFragmentTagEvent stores the current
 * screen's tag. That tag then decides the search item, swipe refresh, the FAB, the tab bar, what
 * the FAB opens and which search event the toolbar search posts. Detail screens open after their
 * selection is stored in ObtevikEngine. Records saved on the device go up through Retrofit, and
 * the server's copies are written back to the shared Realm.
 */
package obtevik.al.bbd.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.squareup.picasso.Picasso;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.CategoryAdapter;
import obtevik.al.bbd.adapter.ProductTypeAdapter;
import obtevik.al.bbd.data.event.AddProductsToInvoiceEvent;
import obtevik.al.bbd.data.event.BackButtonPressedEvent;
import obtevik.al.bbd.data.event.ChooseProductFilterEvent;
import obtevik.al.bbd.data.event.ChooseDayOfWeekEvent;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.DismissSnackBarEvent;
import obtevik.al.bbd.data.event.GetUserLocationEvent;
import obtevik.al.bbd.data.event.HideToolbarEvent;
import obtevik.al.bbd.data.event.OpenClientDetailsEvent;
import obtevik.al.bbd.data.event.OpenInvoiceDetailsEvent;
import obtevik.al.bbd.data.event.OpenCarDetailsEvent;
import obtevik.al.bbd.data.event.OpenFrescoImageViewEvent;
import obtevik.al.bbd.data.event.OpenInvoiceSectionEvent;
import obtevik.al.bbd.data.event.OpenMarketingInvoiceDetailsEvent;
import obtevik.al.bbd.data.event.OpenMeetingDetailsEvent;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.OpenRepairDetailsEvent;
import obtevik.al.bbd.data.event.OpenUrlViaChromeEvent;
import obtevik.al.bbd.data.event.OpenUserDetailsEvent;
import obtevik.al.bbd.data.event.RequestUserLocationEvent;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.SearchMeetingEvent;
import obtevik.al.bbd.data.event.SearchProductEvent;
import obtevik.al.bbd.data.event.SearchRepairsEvent;
import obtevik.al.bbd.data.event.SelectTabEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.SetLastActivitySelectedUserOrClientEvent;
import obtevik.al.bbd.data.event.SetSelectedUserIdEvent;
import obtevik.al.bbd.data.event.ShowFABEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.ShowMarkerPopUpEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.event.UpdateLocationOfClientEvent;
import obtevik.al.bbd.data.models.api.ApiResponse;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.http.ApiModule;
import obtevik.al.bbd.http.BbdApi;
import obtevik.al.bbd.data.models.api.Category;
import obtevik.al.bbd.data.models.api.ProductType;
import obtevik.al.bbd.home.charts.FirstChartFragment;
import obtevik.al.bbd.home.charts.SecondChartFragment;
import obtevik.al.bbd.home.charts.ThirdChartFragment;
import obtevik.al.bbd.home.debts.DebtsFragment;
import obtevik.al.bbd.home.info.AboutUsFragment;
import obtevik.al.bbd.home.info.MessagesFragment;
import obtevik.al.bbd.home.info.NewNoteFragment;
import obtevik.al.bbd.home.info.NotesFragment;
import obtevik.al.bbd.home.marketing.MarketingFragment;
import obtevik.al.bbd.home.marketing.MarketingInvoiceDetailsFragment;
import obtevik.al.bbd.home.products.ProductsFragment;
import obtevik.al.bbd.home.car_inventory.CarInvetoryFragment;
import obtevik.al.bbd.home.cars.CarDetailsFragment;
import obtevik.al.bbd.home.cars.CarsFragment;
import obtevik.al.bbd.home.meetings.MeetingDetailsFragment;
import obtevik.al.bbd.home.meetings.MeetingsFragment;
import obtevik.al.bbd.home.meetings.NewMeetingFragment;
import obtevik.al.bbd.home.repairs.NewRepairFragment;
import obtevik.al.bbd.home.repairs.RepairDetailsFragment;
import obtevik.al.bbd.home.repairs.RepairsFragment;
import obtevik.al.bbd.home.clients.ClientDetailsFragment;
import obtevik.al.bbd.home.clients.ClientsFragment;
import obtevik.al.bbd.home.clients.NewClientFragment;
import obtevik.al.bbd.home.user_route.UserRouteFragment;
import obtevik.al.bbd.home.users.GoogleMapFragment;
import obtevik.al.bbd.home.users.UserDetailsFragment;
import obtevik.al.bbd.home.users.UsersFragment;
import obtevik.al.bbd.home.sales.InvoiceDetailsFragment;
import obtevik.al.bbd.home.sales.InvoicesFragment;
import obtevik.al.bbd.home.sales.NewInvoiceFragment;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts every home screen. Screens reach it only through EventBus: it owns the fragment
 * transactions, the toolbar, the menu, the FAB, the tabs, swipe-to-refresh and the location.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener, LocationListener {

    // The menu sections, in the order they are listed; each is opened by openSection.
    private static final int[] SECTIONS = {R.string.menu_item_sales, R.string.menu_item_customers,
            R.string.menu_item_customers_map, R.string.menu_item_agents, R.string.menu_item_agents_map,
            R.string.menu_item_user_route, R.string.menu_item_meetings,
            R.string.menu_item_repairs, R.string.menu_item_cars, R.string.menu_item_inventory,
            R.string.menu_item_marketing, R.string.menu_item_products, R.string.menu_item_debts,
            R.string.menu_item_notes, R.string.menu_item_messages, R.string.menu_item_chart1,
            R.string.menu_item_chart2, R.string.menu_item_chart3, R.string.menu_item_about_us};

    // Screens that handle SwipeToRefreshEvent, show the FAB, or take the toolbar search.
    private static final List<String> REFRESH_TAGS = Arrays.asList("invoices_ft", "clients_ft", "agents_ft", "meetings_ft",
            "repairs_ft", "car_inventory_ft", "marketing_invoices_ft", "products_ft", "debts_ft", "notes_ft", "messages_ft");
    /**
     * ShowHideFabEvent is obeyed only on these screens. The clients screen is in the list, but its
     * route-day variant is excluded separately when the tag arrives.
     */
    private static final List<String> FAB_TAGS = Arrays.asList("invoices_ft", "clients_ft", "meetings_ft", "repairs_ft",
            "notes_ft");
    /**
     * products_ft shows the search item but never reaches postSearch: onOptionsItemSelected sends
     * it to the category and type filter dialog instead.
     */
    private static final List<String> SEARCH_TAGS = Arrays.asList("invoices_ft", "meetings_ft", "repairs_ft",
            "marketing_invoices_ft", "debts_ft", "products_ft");

    //DATA MODELS.
    private Realm realm;

    //WIDGETS.
    private DrawerLayout drawerLayout;
    /**
     * Snackbars are anchored here so they sit inside the coordinator with the FAB.
     */
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;
    /**
     * Only the latest snackbar is kept, so DismissSnackBarEvent can dismiss only the one shown
     * last.
     */
    private Snackbar snackbar;
    /**
     * Kept so ChooseProductFilterEvent can close the dialog after a category or type row is
     * tapped; it is built only by showProductFilterDialog.
     */
    private MaterialDialog productFilterDialog;
    /**
     * Assigned each time the menu is rebuilt; its visibility is set there rather than changed in
     * place.
     */
    private MenuItem searchItem;

    //VARIABLES.
    private String currentFragmentTag = "";
    /**
     * Set by HideToolbarEvent and cleared by every SetFragmentTagEvent, so a screen's request to
     * hide search lasts only until the next screen announces itself.
     */
    private boolean searchHidden = false;
    // The agent or client whose screens are open: the toolbar search starts from them.
    private int lastSelectedUser = 0, lastSelectedClient = 0;

    /**
     * Realm must be initialised before getInstance, and the user must be loaded before any section
     * that reads ObtevikEngine.getUser().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Realm.init(this);
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        ObtevikEngine.loadUser(this);
        setContentView(R.layout.activity_home);
        initializeComponents();

        // On recreation the fragment manager restores the last screen itself, so the first section
        // (sales) is opened only on a fresh start. It is opened without clearing the back stack
        // because the stack is still empty.
        if (savedInstanceState == null && SECTIONS.length > 0) {
            openSection(SECTIONS[0], false);
        }
    }

    /**
     * Finds the views, builds the drawer menu from SECTIONS and attaches the refresh, FAB and tab
     * listeners. It must run after setContentView.
     */
    private void initializeComponents() {

        drawerLayout = findViewById(R.id.drawerLayout);
        coordinatorLayout = findViewById(R.id.homeCoordinator);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tabLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        fab = findViewById(R.id.fab);
        NavigationView navigationView = findViewById(R.id.navigationView);

        setSupportActionBar(toolbar);
        // The toggle puts the drawer icon on the toolbar; syncState matches the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.menu_open, R.string.menu_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        for (int i = 0; i < SECTIONS.length; i++) {
            // Each item's id and title are both the section's string resource, with order i. That
            // is why onNavigationItemSelected can pass item.getItemId() straight to openSection's
            // switch.
            navigationView.getMenu().add(Menu.NONE, SECTIONS[i], i, SECTIONS[i]);
        }
        navigationView.setNavigationItemSelectedListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
        // The tabs shown on the invoice screens forward their position as a section number. For
        // example, the second tab, at position 1, posts OpenInvoiceSectionEvent(4).
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The screens number their sections 3 (header), 4 (products) and 5 (payment).
                EventBus.getDefault().post(new OpenInvoiceSectionEvent(tab.getPosition() + 3));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // While unregistered, none of the onMessage handlers below run, so events posted by
        // screens before onStart or after onStop are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        // Stops the GPS updates started by the RequestUserLocationEvent handler, so
        // onLocationChanged does not fire while the activity is stopped.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu. Search is visible only if the current tag
        // is in SEARCH_TAGS and no HideToolbarEvent has arrived since that tag was set. For
        // example, clients_ft hides it and meetings_ft shows it.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(!searchHidden && SEARCH_TAGS.contains(currentFragmentTag));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This check must come before the general search check, since both match action_search. On
        // products_ft it opens the filter dialog instead.
        if (item.getItemId() == R.id.action_search && currentFragmentTag.equals("products_ft")) {
            showProductFilterDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            showSearchDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before the section opens. Menu sections start a new back stack.
        drawerLayout.closeDrawer(GravityCompat.START);
        openSection(item.getItemId(), true);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops one pushed screen. Only when the stack is
        // empty does the activity itself go back, because sections are never added to the stack.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the screen of a menu section; sections start a new back stack.
     */
    private void openSection(int section, boolean clearBackStack) {
        // Maps a section's string id to a new screen. An id with no case leaves the fragment null,
        // and nothing changes.
        Fragment fragment = null;
        switch (section) {
            case R.string.menu_item_chart1:
                // The chart and marketing screens are given the signed-in user's id, so they show
                // that user's own data.
                FirstChartFragment firstChart = FirstChartFragment.newInstance();
                firstChart.setUserId(ObtevikEngine.getUser().getId());
                fragment = firstChart;
                break;
            case R.string.menu_item_chart2:
                SecondChartFragment secondChart = SecondChartFragment.newInstance();
                secondChart.setUserId(ObtevikEngine.getUser().getId());
                fragment = secondChart;
                break;
            case R.string.menu_item_chart3:
                ThirdChartFragment thirdChart = ThirdChartFragment.newInstance();
                thirdChart.setUserId(ObtevikEngine.getUser().getId());
                fragment = thirdChart;
                break;
            case R.string.menu_item_debts:
                fragment = DebtsFragment.newInstance();
                break;
            case R.string.menu_item_marketing:
                MarketingFragment marketing = MarketingFragment.newInstance();
                marketing.setUserId(ObtevikEngine.getUser().getId());
                fragment = marketing;
                break;
            case R.string.menu_item_messages:
                fragment = MessagesFragment.newInstance();
                break;
            case R.string.menu_item_notes:
                fragment = NotesFragment.newInstance();
                break;
            case R.string.menu_item_products:
                fragment = ProductsFragment.newInstance();
                break;
            case R.string.menu_item_about_us:
                fragment = AboutUsFragment.newInstance();
                break;
            case R.string.menu_item_cars:
                fragment = CarsFragment.newInstance();
                break;
            case R.string.menu_item_inventory:
                fragment = CarInvetoryFragment.newInstance();
                break;
            case R.string.menu_item_meetings:
                fragment = MeetingsFragment.newInstance();
                break;
            case R.string.menu_item_repairs:
                fragment = RepairsFragment.newInstance();
                break;
            case R.string.menu_item_agents:
                fragment = UsersFragment.newInstance();
                break;
            case R.string.menu_item_customers:
                // The menu always opens the local list; a weekday of the route opens its plan.
                ObtevikEngine.setSelectedDayOfWeek(-1);
                fragment = ClientsFragment.newInstance();
                break;
            case R.string.menu_item_user_route:
                fragment = UserRouteFragment.newInstance();
                break;
            case R.string.menu_item_agents_map:
                fragment = GoogleMapFragment.newInstance();
                break;
            case R.string.menu_item_customers_map:
                // The same map screen shows agents by default and clients when
                // setShowClients(true) is called.
                GoogleMapFragment clientsMap = GoogleMapFragment.newInstance();
                clientsMap.setShowClients(true);
                fragment = clientsMap;
                break;
            case R.string.menu_item_sales:
                fragment = InvoicesFragment.newInstance();
                break;
            default:
                break;
        }
        if (fragment != null) {
            if (clearBackStack) {
                // A section from the menu is the signed-in user's own.
                lastSelectedUser = 0;
                lastSelectedClient = 0;
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every pushed
                // screen, so back from the new section leaves the activity.
                getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // The section replaces the container without addToBackStack. Unlike openFragment, it
            // uses commit(), which throws if called after the state has been saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.homeFragmentContainer, fragment)
                    .commit();
        }
    }

    /**
     * Pushes a screen over the current one so back returns to it. commitAllowingStateLoss lets
     * events that arrive after the state is saved still change screens without throwing.
     */
    private void openFragment(Fragment fragment) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.homeFragmentContainer);
        // The screen a saved form opens takes the form's place, so back can't show it again.
        if (current instanceof NewInvoiceFragment && fragment instanceof InvoicesFragment
                || current instanceof NewMeetingFragment && fragment instanceof MeetingDetailsFragment
                || current instanceof NewClientFragment && fragment instanceof ClientDetailsFragment) {
            // Undoes the form's own transaction first, so the new screen replaces whatever was
            // under the form. For example, after a new invoice is saved, back from the invoice
            // list goes to the screen before the form, not to the form.
            getSupportFragmentManager().popBackStackImmediate();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.homeFragmentContainer, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The FAB opens the "new" screen of the list that shows it.
     */
    private void onFabClick() {
        // Uses the tag from the last SetFragmentTagEvent. A tag with no case makes the FAB do
        // nothing.
        switch (currentFragmentTag) {
            case "notes_ft":
                openFragment(NewNoteFragment.newInstance());
                break;
            case "meetings_ft":
                openFragment(NewMeetingFragment.newInstance());
                break;
            case "repairs_ft":
                openFragment(NewRepairFragment.newInstance());
                break;
            case "clients_ft":
                openFragment(NewClientFragment.newInstance());
                break;
            case "invoices_ft":
                openFragment(NewInvoiceFragment.newInstance());
                break;
            case "new_invoice_ft":
                // The FAB shows on the products tab only.
                EventBus.getDefault().post(new AddProductsToInvoiceEvent());
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The current screen reloads on this event. The spinner stays on until StopRefreshingEvent
        // or the next SetFragmentTagEvent turns it off.
        EventBus.getDefault().post(new SwipeToRefreshEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetFragmentTagEvent event) {
        // Each screen announces itself here. The order is: store the tag, reset search and
        // refresh, decide the FAB, then rebuild the tabs. For example, new_invoice_ft gets no
        // swipe refresh, no FAB and three tabs. invoices_ft gets refresh, the FAB and no tabs.
        if (event != null) {
            currentFragmentTag = event.getFragmentTag();
            toolbar.setTitle(event.getToolbarTitle());
            searchHidden = false;
            // Makes onCreateOptionsMenu run again so search visibility follows the new tag.
            invalidateOptionsMenu();
            // Stops a spinner left over from the previous screen. Refresh is enabled only for
            // REFRESH_TAGS.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(REFRESH_TAGS.contains(currentFragmentTag));
            // The daily plan of a route day (ClientsFragment's ShowFABEvent(0) comes before its tag) has no FAB.
            showFab(FAB_TAGS.contains(currentFragmentTag)
                    && !(currentFragmentTag.equals("clients_ft") && ObtevikEngine.getSelectedDayOfWeek() != -1));
            // The tab bar is hidden by default and shown again below only for the three
            // invoice-related tags.
            tabLayout.setVisibility(View.GONE);
            if (currentFragmentTag.equals("new_invoice_ft")) {
                showTabs(R.string.sales_tab_header, R.string.sales_tab_products, R.string.sales_tab_payment);
            } else if (currentFragmentTag.equals("marketing_invoice_details_ft")) {
                showTabs(R.string.info_tab_header, R.string.info_tab_products);
            } else if (currentFragmentTag.equals("invoice_details_ft")) {
                showTabs(R.string.sales_tab_header, R.string.sales_tab_products, R.string.sales_tab_payment);
            } else if (event.getSelectedTabIndex() == 1) {
                // A list opened for one agent or client applies that filter on the next search.
                if (currentFragmentTag.equals("invoices_ft")) {
                    EventBus.getDefault().post(new SearchInvoiceEvent(0, 0, null, null, false));
                } else if (currentFragmentTag.equals("meetings_ft")) {
                    EventBus.getDefault().post(new SearchMeetingEvent(0, null, null, false));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenNewFragmentEvent event) {
        if (event != null) {
            openFragment(event.getFragment());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenMarketingInvoiceDetailsEvent event) {
        if (event != null) {
            // The details screen takes no argument, so the marketing invoice is stored in
            // ObtevikEngine before the screen is created.
            ObtevikEngine.setSelectedMarketing(event.getMarketingInvoice());
            openFragment(MarketingInvoiceDetailsFragment.newInstance());
        }
    }

    /**
     * Posted by a client row and, from a worker thread, after a client is saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenClientDetailsEvent event) {
        if (event != null) {
            // The client id is stored before ClientDetailsFragment is created, because the screen
            // gets no argument. If the current screen is NewClientFragment, openFragment replaces
            // the form.
            ObtevikEngine.setSelectedClientId(event.getClientId());
            openFragment(ClientDetailsFragment.newInstance());
        }
    }

    /**
     * An invoice row carries its invoice; a debt row only the debt's id, which is its invoice's id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenInvoiceDetailsEvent event) {
        if (event != null) {
            Invoice invoice = event.getInvoice();
            if (invoice == null) {
                // Looks up the invoice whose id equals the debt id in the activity's Realm. The
                // result, found or null, is stored as the selection.
                invoice = realm.where(Invoice.class).equalTo("id", event.getDebtId()).findFirst();
            }
            ObtevikEngine.setSelectedInvoice(invoice);
            openFragment(InvoiceDetailsFragment.newInstance());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChooseDayOfWeekEvent event) {
        if (event != null) {
            // Unlike the menu entry, which resets the day to -1, a chosen day opens that day's
            // clients on top of the route screen, so back returns to the route.
            ObtevikEngine.setSelectedDayOfWeek(event.getDayOfWeek());
            openFragment(ClientsFragment.newInstance());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenUserDetailsEvent event) {
        if (event != null) {
            // The user object is stored in ObtevikEngine before the screen that reads it is
            // created.
            ObtevikEngine.setSelectedUser(event.getUser());
            openFragment(UserDetailsFragment.newInstance());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowMarkerPopUpEvent event) {
        if (event != null) {
            // The title is the client's name. The body is the map_client_popup_content format
            // string filled with latitude and longitude.
            new MaterialDialog.Builder(this)
                    .title(event.getClientCoordinates().getName())
                    .content(getString(R.string.map_client_popup_content,
                            event.getClientCoordinates().getLatitude(), event.getClientCoordinates().getLongitude()))
                    .positiveText(R.string.dialog_neutral_ok)
                    .show();
        }
    }

    /**
     * Opens a page of the server (the agent's daily report) in the browser; a relative URL is
     * resolved against the server's address.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenUrlViaChromeEvent event) {
        if (event != null) {
            // The trailing slash keeps the base's last path segment, because without it resolve
            // would replace that segment. For example, a base ending in /app with the relative
            // path report?id=5 gives /app/report?id=5. A path starting with / resolves from the
            // host root, and an absolute URL replaces the base entirely.
            String url = URI.create(ObtevikEngine.getBaseUrl(this) + "/").resolve(event.getUrl()).toString();
            // Hands the URL to whichever app handles ACTION_VIEW for it, usually the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    // NewMeetingFragment posts this from a worker thread after saving.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenMeetingDetailsEvent event) {
        if (event != null) {
            MeetingDetailsFragment meetingDetails = MeetingDetailsFragment.newInstance();
            // The meeting is passed to the screen directly rather than through ObtevikEngine. When
            // the current screen is NewMeetingFragment, openFragment replaces the form.
            meetingDetails.setMeeting(event.getMeeting());
            openFragment(meetingDetails);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenRepairDetailsEvent event) {
        if (event != null) {
            RepairDetailsFragment repairDetails = RepairDetailsFragment.newInstance();
            repairDetails.setRepair(event.getRepair());
            openFragment(repairDetails);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenCarDetailsEvent event) {
        if (event != null) {
            CarDetailsFragment carDetails = CarDetailsFragment.newInstance();
            // Only the car id is passed; the screen looks the car up from that id.
            carDetails.setCarId(event.getCarId());
            openFragment(carDetails);
        }
    }

    /**
     * The tapped photo, full screen (Fresco's viewer needs native code; Picasso loads the photo).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenFrescoImageViewEvent event) {
        if (event != null) {
            // A plain Dialog with a full-screen theme, so the photo covers the toolbar and the
            // status bar.
            Dialog photoDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            photoDialog.setContentView(R.layout.photo_view_dialog);
            Picasso.with(this)
                    .load(event.getPhotoImages().get(event.getSelectedPosition()).getPath())
                    .placeholder(R.drawable.ic_no_image_avaliable)
                    .error(R.drawable.ic_no_image_avaliable)
                    .into((ImageView) photoDialog.findViewById(R.id.ivPhotoView));
            photoDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BackButtonPressedEvent event) {
        if (event != null) {
            // Follows the same order as the hardware back button: drawer, then back stack, then
            // the activity.
            onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(StopRefreshingEvent event) {
        if (event != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowFABEvent event) {
        if (event != null) {
            // Mode 1 shows the FAB and any other value hides it. Unlike ShowHideFabEvent, this is
            // obeyed on every screen.
            showFab(event.getFabMode() == 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowHideFabEvent event) {
        // Outside FAB_TAGS the request is ignored, so these events can never show the FAB on a
        // screen without one.
        if (event != null && FAB_TAGS.contains(currentFragmentTag)) {
            showFab(event.isNeedsToBeShown());
        }
    }

    private void showFab(boolean show) {
        if (show) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SelectTabEvent event) {
        if (event != null) {
            // getTabAt returns null for an index outside the bar, for example when no tabs are
            // shown, and the event is then ignored. Selecting a tab fires onTabSelected, which
            // posts OpenInvoiceSectionEvent. Reselecting the current tab fires onTabReselected,
            // which does nothing.
            TabLayout.Tab tab = tabLayout.getTabAt(event.getTabIndex());
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Shows the tab bar with the given section names; the first is selected.
     */
    private void showTabs(int... titles) {
        // Clears the old tabs first, so a repeated tag event does not add a second set.
        tabLayout.removeAllTabs();
        for (int title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(HideToolbarEvent event) {
        if (event != null) {
            // Hides only the search item. The flag stays set until the next SetFragmentTagEvent.
            searchHidden = true;
            invalidateOptionsMenu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetSelectedUserIdEvent event) {
        if (event != null) {
            // Changes only the preselected agent in the search dialog; the preselected client is
            // left as it is.
            lastSelectedUser = event.getSelectedUserId();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetLastActivitySelectedUserOrClientEvent event) {
        if (event != null) {
            // A value that matches no record's id leaves that spinner on "all". A section opened
            // from the menu resets both values to 0.
            lastSelectedUser = event.getSelectedUser();
            lastSelectedClient = event.getSelectedClient();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowSnackBarMessageEvent event) {
        if (event != null) {
            // The reference is replaced on every message, so only the latest snackbar can be
            // dismissed later.
            snackbar = Snackbar.make(coordinatorLayout, event.getMessage(), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DismissSnackBarEvent event) {
        if (event != null && snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CloseKeyboardEvent event) {
        // Hiding the keyboard needs the focused view's window token. With nothing focused, the
        // event does nothing.
        View view = getCurrentFocus();
        if (event != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Answers with the last known position (null when there is none, so each form's own no-GPS
     * path runs) and keeps listening; later fixes go out as UpdateLocationOfClientEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RequestUserLocationEvent event) {
        if (event == null) {
            return;
        }
        // Without permission, the handler asks for it with request code 1 and answers null at
        // once. The caller takes its no-GPS path, and a later request after the grant reaches the
        // code below.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            EventBus.getDefault().post(new GetUserLocationEvent(null));
            return;
        }
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The last GPS fix is tried first and the network fix second. A null answer means
            // neither provider has one.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            EventBus.getDefault().post(new GetUserLocationEvent(location == null ? null
                    : new LatLng(location.getLatitude(), location.getLongitude())));
            // After answering, GPS updates are requested at most every 10000 ms and 10 m, and they
            // continue until onStop. If the lookup itself throws, the catch below logs the error
            // and no GetUserLocationEvent is posted.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        } catch (Exception e) {
            Log.i("bbd_log_tag", "HomeActivity onMessage(RequestUserLocationEvent) Exception: " + e.toString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each GPS fix from the updates requested above is forwarded as a LatLng.
        EventBus.getDefault().post(new UpdateLocationOfClientEvent(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The toolbar search: a client, an agent and a date range, posted as the search event of the
     * current screen. Dates are typed as yyyy-MM-dd; an empty one means no bound.
     */
    private void showSearchDialog() {
        // Both lists are sorted by name, and position 0 of each spinner is the "all" entry. That
        // is why spinner index n maps to result n-1.
        final RealmResults<Client> clients = realm.where(Client.class).findAllSorted("name");
        final RealmResults<User> users = realm.where(User.class).findAllSorted("firstName");
        final List<String> clientNames = new ArrayList<>();
        clientNames.add(getString(R.string.search_all_clients));
        int clientSelected = 0, userSelected = 0;
        for (Client client : clients) {
            clientNames.add(client.getName());
            // Preselects the last client or agent. For example, with clients A (id 7) and B (id 9)
            // and lastSelectedClient 9, the names are [all, A, B] and index 2 is selected. If no
            // id matches, the value stays 0, the "all" entry.
            clientSelected = client.getId() == lastSelectedClient ? clientNames.size() - 1 : clientSelected;
        }
        final List<String> userNames = new ArrayList<>();
        userNames.add(getString(R.string.search_all_agents));
        for (User user : users) {
            userNames.add(user.getFirstName() + " " + user.getLastName());
            userSelected = user.getId() == lastSelectedUser ? userNames.size() - 1 : userSelected;
        }

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.search_title)
                .customView(R.layout.search_dialog, true)
                .positiveText(R.string.search_button)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();
                        int clientPosition = ((MaterialSpinner) view.findViewById(R.id.sClient)).getSelectedIndex();
                        int userPosition = ((MaterialSpinner) view.findViewById(R.id.sAgent)).getSelectedIndex();
                        // Index 0 becomes id 0, which means no filter. For example, index 2 gives
                        // clients.get(1), which is B with id 9.
                        int clientId = clientPosition == 0 ? 0 : clients.get(clientPosition - 1).getId();
                        int agentId = userPosition == 0 ? 0 : users.get(userPosition - 1).getId();
                        DateTime startDate = readDate((EditText) view.findViewById(R.id.etStartDate));
                        DateTime endDate = readDate((EditText) view.findViewById(R.id.etEndDate));
                        postSearch(clientId, agentId, startDate, endDate);
                    }
                })
                .build();
        // The custom view exists once build() has run, so the spinners are filled before show().
        View view = dialog.getCustomView();
        ((MaterialSpinner) view.findViewById(R.id.sClient)).setItems(clientNames);
        ((MaterialSpinner) view.findViewById(R.id.sClient)).setSelectedIndex(clientSelected);
        ((MaterialSpinner) view.findViewById(R.id.sAgent)).setItems(userNames);
        ((MaterialSpinner) view.findViewById(R.id.sAgent)).setSelectedIndex(userSelected);
        dialog.show();
    }

    /**
     * Reads one date field. Blank text gives null, and text that does not match yyyy-MM-dd is
     * logged and also gives null. Either way that side of the range is left open.
     */
    private DateTime readDate(EditText editText) {
        String text = editText.getText().toString().trim();
        try {
            return text.isEmpty() ? null : DateTime.parse(text, DateTimeFormat.forPattern("yyyy-MM-dd"));
        } catch (IllegalArgumentException e) {
            Log.i("bbd_log_tag", "HomeActivity readDate Exception: " + e.toString());
            return null;
        }
    }

    private void postSearch(int clientId, int agentId, DateTime startDate, DateTime endDate) {
        // The three invoice lists share SearchInvoiceEvent. The meeting and repair searches take
        // no agent, so the chosen agent is dropped. Any other tag posts nothing.
        switch (currentFragmentTag) {
            case "invoices_ft":
            case "marketing_invoices_ft":
            case "debts_ft":
                EventBus.getDefault().post(new SearchInvoiceEvent(clientId, agentId, startDate, endDate, false));
                break;
            case "meetings_ft":
                EventBus.getDefault().post(new SearchMeetingEvent(clientId, startDate, endDate, false));
                break;
            case "repairs_ft":
                EventBus.getDefault().post(new SearchRepairsEvent(clientId, startDate, endDate));
                break;
            default:
                break;
        }
    }

    /**
     * A record saved on the device (1 client, 2 meeting, 3 invoice, 4 repair, 5 note): every
     * unsynced record of that kind goes to the server; the ones it accepts come back synced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(StartOneOffTaskEvent event) {
        if (event != null) {
            // A new Retrofit service is built for each upload from the stored base URL with a
            // trailing slash. Task types outside 1 to 5 do nothing.
            BbdApi service = new ApiModule(ObtevikEngine.getBaseUrl(this) + "/").provideBbdService();
            switch (event.getTaskType()) {
                case 1:
                    // copyFromRealm turns the managed results into unmanaged copies that the
                    // request can serialise. If nothing is unsynced, an empty list is still sent.
                    upload(service.uploadClients(realm.copyFromRealm(realm.where(Client.class).equalTo("isSync", false).findAll())));
                    break;
                case 2:
                    upload(service.uploadMeetings(realm.copyFromRealm(realm.where(Meeting.class).equalTo("isSync", false).findAll())));
                    break;
                case 3:
                    upload(service.uploadInvoices(realm.copyFromRealm(realm.where(Invoice.class).equalTo("isSync", false).findAll())));
                    break;
                case 4:
                    upload(service.uploadRepairs(realm.copyFromRealm(realm.where(Repair.class).equalTo("isSync", false).findAll())));
                    break;
                case 5:
                    upload(service.uploadNotes(realm.copyFromRealm(realm.where(Note.class).equalTo("isSync", false).findAll())));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends one upload asynchronously. Only the server's returned records are written back, so a
     * record the server does not return keeps isSync false and goes again next time.
     */
    private <T extends RealmModel> void upload(Call<ApiResponse<T>> call) {
        call.enqueue(new Callback<ApiResponse<T>>() {
            @Override
            public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
                // The records are written back only if the HTTP call succeeded, a body arrived,
                // its status is 0 and it has data. Any other outcome changes nothing on the
                // device.
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0
                        && response.body().getResponseData() != null) {
                    final ArrayList<T> data = response.body().getResponseData();
                    // The write runs on Realm's background thread. copyToRealmOrUpdate replaces
                    // stored objects that have the same primary key with the server's versions. No
                    // success or error callbacks are attached.
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, null, null);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<T>> call, Throwable e) {
                // The records stay unsynced and go with the next upload of their kind.
                Log.i("bbd_log_tag", "HomeActivity upload Exception: " + e.toString());
            }
        });
    }

    /**
     * The toolbar search of the products: categories and product types; a tapped row posts
     * ChooseProductFilterEvent, the positive button shows every product again.
     */
    private void showProductFilterDialog() {
        // Stored in the field before it is shown, because tapping a row posts
        // ChooseProductFilterEvent and that handler dismisses this dialog.
        productFilterDialog = new MaterialDialog.Builder(this)
                .title(R.string.info_product_filter_title)
                .customView(R.layout.product_filter_dialog, true)
                .positiveText(R.string.info_product_filter_all)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A category and type of 0 mean no filter, so the positive button brings
                        // back the full product list.
                        EventBus.getDefault().post(new SearchProductEvent(0, 0));
                    }
                })
                .build();
        View view = productFilterDialog.getCustomView();
        RecyclerView rvCategories = view.findViewById(R.id.rvProductFilterCategories);
        rvCategories.setLayoutManager(new LinearLayoutManager(this));
        // Both lists are copied out of sorted Realm results, so the adapters hold snapshots taken
        // when the dialog opens.
        rvCategories.setAdapter(new CategoryAdapter(new ArrayList<>(realm.where(Category.class).findAllSorted("name"))));
        RecyclerView rvTypes = view.findViewById(R.id.rvProductFilterTypes);
        rvTypes.setLayoutManager(new LinearLayoutManager(this));
        rvTypes.setAdapter(new ProductTypeAdapter(new ArrayList<>(realm.where(ProductType.class).findAllSorted("name"))));
        productFilterDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChooseProductFilterEvent event) {
        if (event != null) {
            // Closes the filter dialog the row was tapped in; it relies on showProductFilterDialog
            // having built it.
            productFilterDialog.dismiss();
            // A missing category or type becomes 0, meaning no filter on that field. For example,
            // a tapped category with id 4 posts SearchProductEvent(4, 0).
            EventBus.getDefault().post(new SearchProductEvent(event.getCategory() == null ? 0 : event.getCategory().getId(),
                    event.getProductType() == null ? 0 : event.getProductType().getId()));
        }
    }
}
