/*
 * Shows a list of invoices, either from the local Realm database or from a remote search endpoint,
 * and switches between the list, a no-data view, a no-connection view and an error view. Once the
 * view exists it opens Realm, sets up the RecyclerView and loads local invoices: all of them for
 * delivery users, only today's for everyone else. While the fragment is started it listens on
 * EventBus. A SearchInvoiceEvent chooses between a local query and a network search, and a
 * SwipeToRefreshEvent reloads from Realm. Both paths put the rows newest sortDate first and hand
 * them to the adapter. A clientId or userId set before display scopes the next search and is then
 * cleared.
 */
package obtevik.al.bbd.home.sales;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.InvoicesAdapter;
import obtevik.al.bbd.data.event.HideToolbarEvent;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class InvoicesFragment extends Fragment {

    /**
     * Opened in onViewCreated and closed in onDestroyView, so queries only work while the view
     * exists; the adapter is given this same instance.
     */
    private Realm realm;

    private RecyclerView rvInvoices;
    private LinearLayout noInternetView;
    private LinearLayout noDataView;
    private LinearLayout errorView;

    private InvoicesAdapter adapter;
    private AVLoadingIndicatorView loading;
    /**
     * Each load assigns a new list instead of clearing this one, so the new reference has to reach
     * the adapter through setItemsList.
     */
    private ArrayList<Invoice> invoicesList;

    /**
     * Remembers whether the last search asked for today only, so a swipe refresh reloads the same
     * range; starts true to match the first load.
     */
    private boolean showToday = true;
    /**
     * Set through setClientId or setUserId before the fragment is shown. A nonzero value makes
     * onResume ask for a back arrow and scopes the next search, after which onMessage resets it to
     * 0.
     */
    private int clientId = 0;
    /**
     * Read only to decide whether an unscoped online search may run without an agent or client id
     * in the event.
     */
    private int clientIdOnline = 0;
    private int userId = 0;

    public InvoicesFragment() {
        // Required empty public constructor
    }

    public static InvoicesFragment newInstance() {
        return new InvoicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(getContext(), new Crashlytics());

        // Clears any invoice selected on an earlier screen before this list is shown.
        ObtevikEngine.setSelectedInvoice(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The arrow is wanted only when the screen was opened for one client or one user; the flag
        // is sent as 1 or 0.
        int showBackArrow = 0;
        if (clientId != 0 || userId != 0) {
            showBackArrow = 1;
        }

        EventBus.getDefault().post(new SetFragmentTagEvent("invoices_ft",
                getResources().getString(R.string.menu_item_sales),
                showBackArrow));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so search and refresh events are
        // handled only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invoices, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: Realm must be open before the adapter is built with it, and the views
        // must be found before they are configured or toggled.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();

        // Passing the same day as start and end gives a one-day range, because loadDataFromRealm
        // moves the end one day forward.
        if (ObtevikEngine.isDeliveryUser()) {
            loadDataFromRealm(0, null, null);
        } else {
            loadDataFromRealm(0, new DateTime(), new DateTime());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only takes effect if called before onResume and the next SearchInvoiceEvent, which read
     * these values.
     */
    public void setClientId(int clientId, int clientIdOnline) {

        this.clientId = clientId;
        this.clientIdOnline = clientIdOnline;
    }

    public void setUserId(int userId) {

        this.userId = userId;
    }

    private void initializeRealm() {

        // Realm.init has to run before getInstance can use the engine's configuration.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {

        noDataView = view.findViewById(R.id.llNoData);
        noInternetView = view.findViewById(R.id.llNoInternet);
        errorView = view.findViewById(R.id.llError);
        loading = view.findViewById(R.id.invoicesLoading);
        rvInvoices = view.findViewById(R.id.rvInvoices);
    }

    private void afterInitialization() {

        ObtevikEngine.setSelectedMeetingId(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvInvoices.setLayoutManager(layoutManager);

        rvInvoices.setItemAnimator(new DefaultItemAnimator());
        rvInvoices.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The item count changes with every load, so the size is not declared fixed.
        rvInvoices.setHasFixedSize(false);

        adapter = new InvoicesAdapter(invoicesList, realm);
        rvInvoices.setAdapter(adapter);

        rvInvoices.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Any vertical movement hides the FAB; horizontal scrolling is ignored.
                if (dy > 0 || dy < 0) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, false));
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // The FAB is shown again only once scrolling has fully stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, true));
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Hides the spinner and shows only the list, using flag 4.
     */
    private void fillInvoicesList() {

        adapter.setItemsList(invoicesList);

        loading.smoothToHide();
        hideViews(4);
    }

    // 1 = no internet, 2 = no data, 3 = error, 4 = list; any other value hides everything
    private void hideViews(int flag) {

        rvInvoices.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        if (flag == 1) {
            noInternetView.setVisibility(View.VISIBLE);
        } else if (flag == 2) {
            noDataView.setVisibility(View.VISIBLE);
        } else if (flag == 3) {
            errorView.setVisibility(View.VISIBLE);
        } else if (flag == 4) {
            rvInvoices.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs synchronously on the calling thread. The clientId parameter shadows the field, so
     * callers pass the id they want; 0 means no client filter.
     */
    private void loadDataFromRealm(int clientId, DateTime startDate, DateTime endDate) {

        loading.smoothToShow();
        invoicesList = new ArrayList<>();

        RealmQuery<Invoice> query = realm.where(Invoice.class);

        // The client filter and the date range both apply.
        if (clientId != 0) {
            query.equalTo("clientId", clientId);
        } else {
            // Without a client, a non-delivery user sees only the invoices whose userId is their
            // own.
            if (!ObtevikEngine.isDeliveryUser()) {
                query.equalTo("userId", ObtevikEngine.getUser().getId()).findAll().where();
            }
        }

        // With start and end on the same day D, the range runs from D without time to D plus one
        // day without time, so the whole of day D matches.
        if (startDate != null && endDate != null) {
            query.between("date",
                    ObtevikEngine.getDateWithoutTime(startDate),
                    ObtevikEngine.getDateWithoutTime(endDate.plusDays(1)));

        } else if (startDate != null) {
            query.greaterThanOrEqualTo("date", ObtevikEngine.getDateWithoutTime(startDate));

        } else if (endDate != null) {
            query.lessThanOrEqualTo("date", ObtevikEngine.getDateWithoutTime(endDate.plusDays(1)));
        }

        // Sorted newest first. copyFromRealm makes unmanaged copies, so the list no longer depends
        // on the Realm instance.
        RealmResults<Invoice> tempList = query.findAllSorted("sortDate", Sort.DESCENDING);
        if (tempList != null)
            invoicesList.addAll(realm.copyFromRealm(tempList));

        // Posted on every load, even an empty one, so a running swipe indicator stops.
        EventBus.getDefault().post(new StopRefreshingEvent());

        // An empty result shows the no-data view instead of an empty list.
        if (invoicesList != null && invoicesList.size() != 0 && adapter != null) {
            fillInvoicesList();
        } else {
            hideViews(2);
        }
        loading.smoothToHide();
    }

    /**
     * An agentId of 0 means the logged-in user. Dates are sent as yyyy-MM-dd, zero-padded, so
     * month 3 and day 7 become "-03-07". Unlike the local query, the end date is sent as is,
     * without an extra day. Locale.ENGLISH keeps the digits ASCII.
     */
    private void callGetInvoicesApi(int agentId, int clientId, DateTime startDate, DateTime endDate) {

        int finalAgentId = 0;

        if (agentId == 0) {
            finalAgentId = ObtevikEngine.getUser().getId();
        } else {
            finalAgentId = agentId;
        }

        String apiUrl = ObtevikEngine.getBaseUrl(getContext());
        apiUrl = apiUrl.concat("/invoices/search?user_id=" + finalAgentId);

        if (clientId != 0) {
            apiUrl = apiUrl.concat("&client_id=" + String.valueOf(clientId));
        }

        if (startDate != null) {
            String minDate = String.valueOf(startDate.getYear()) + "-" + String.format(Locale.ENGLISH, "%02d", startDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH, "%02d", startDate.getDayOfMonth());
            apiUrl = apiUrl.concat("&start_date=" + minDate);
        }

        if (endDate != null) {
            String maxDate = String.valueOf(endDate.getYear()) + "-" + String.format(Locale.ENGLISH, "%02d", endDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH, "%02d", endDate.getDayOfMonth());
            apiUrl = apiUrl.concat("&end_date=" + maxDate);
        }

        // Each search starts a new task; the result arrives later in onPostExecute.
        new HttpGetInvoicesAsync().execute(apiUrl);
    }

    /**
     * Unscoped searches go online only when the engine allows it for this start date and agent,
     * and only if an agent, a client or clientIdOnline is set; otherwise the no-data view is
     * shown. If the engine does not allow it, the search runs locally for the event's client.
     * Scoped searches hide the toolbar and use the fragment's client or user.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchInvoiceEvent event) {

        if (event != null) {

            // Stored before any branch, so a later swipe refresh uses it even if this search
            // failed for lack of network.
            showToday = event.isShowToday();

            DateTime startDate = event.getStartDate();
            DateTime endDate = event.getEndDate();

            if (clientId == 0 && userId == 0) {
                if (ObtevikEngine.proceedWithOnlineSearch(startDate, event.getAgentId())) {
                    if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                        if (clientIdOnline != 0 || event.getAgentId() != 0 || event.getClientId() != 0) {
                            callGetInvoicesApi(event.getAgentId(), event.getClientId(), startDate, endDate);
                        } else {
                            hideViews(2);
                        }
                    } else {
                        hideViews(1);
                    }
                } else {
                    loadDataFromRealm(event.getClientId(), startDate, endDate);
                }
            } else {
                if (clientId != 0) {
                    EventBus.getDefault().post(new HideToolbarEvent());

                    // An agent id of 0 lets the engine decide for the logged-in user; the online
                    // call then passes that user's id explicitly.
                    if (ObtevikEngine.proceedWithOnlineSearch(startDate, 0)) {
                        if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                            callGetInvoicesApi(ObtevikEngine.getUser().getId(), clientId, startDate, endDate);
                        } else {
                            hideViews(1);
                        }
                    } else {
                        loadDataFromRealm(clientId, startDate, endDate);
                    }

                    // Cleared whatever branch ran, including the no-network one, so later searches
                    // are unscoped.
                    clientId = 0;
                } else if (userId != 0) {
                    EventBus.getDefault().post(new HideToolbarEvent());

                    // A user-scoped search always goes online; there is no local fallback.
                    if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                        callGetInvoicesApi(userId, 0, startDate, endDate);
                    } else {
                        hideViews(1);
                    }

                    userId = 0;
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {

        // Refresh always reads Realm, even when the current list came from an online search.
        if (event != null) {
            if (ObtevikEngine.isDeliveryUser()) {
                loadDataFromRealm(0, null, null);
            } else {
                if (showToday) {
                    loadDataFromRealm(0, new DateTime(), new DateTime());
                } else {
                    loadDataFromRealm(0, null, null);
                }
            }
        }
    }

    /**
     * The two fields are written in doInBackground on a worker thread and read in onPostExecute on
     * the main thread.
     */
    private class HttpGetInvoicesAsync extends AsyncTask<String, String, String> {

        private HttpResponse tempResponse;
        private ArrayList<Invoice> tempInvoices;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isCancelled()) {
                loading.smoothToShow();
                // -1 matches none of the flags, so all four views stay hidden while loading.
                hideViews(-1);
                invoicesList = new ArrayList<>();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                tempResponse = ObtevikEngine.retrieveStream(params[0]);

                // Status 0 counts as success. The body is parsed as a JSON array of Invoice, with
                // dates in the "yyyy-MM-dd HH:mm:ss" format.
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();

                    Type collectionType = new TypeToken<Collection<Invoice>>() {
                    }.getType();
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    // Gson builds an ArrayList for a Collection type, which is what this cast
                    // relies on.
                    tempInvoices = (ArrayList<Invoice>) gson.fromJson(reader, collectionType);
                    reader.close();
                }
            } catch (Exception e) {
                Log.i("bbd_log_tag", "InvoicesFragment HttpGetInvoicesAsync doInBackground Exception: " + e.toString());
                tempInvoices = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                EventBus.getDefault().post(new StopRefreshingEvent());

                // A nonzero status shows the error view; a successful but empty or missing list
                // shows the no-data view.
                if (tempResponse.getStatus() == 0) {
                    if (tempInvoices != null && tempInvoices.size() != 0 && adapter != null) {
                        invoicesList = tempInvoices;

                        // Comparing o2 to o1 sorts by sortDate in descending order, the same
                        // newest-first order as the local query.
                        Collections.sort(invoicesList, new Comparator<Invoice>() {
                            @Override
                            public int compare(Invoice o1, Invoice o2) {
                                return o2.getSortDate().compareTo(o1.getSortDate());
                            }
                        });

                        fillInvoicesList();
                    } else {
                        hideViews(2);
                    }
                } else {
                    hideViews(3);
                }
                loading.smoothToHide();
            }
        }
    }
}
