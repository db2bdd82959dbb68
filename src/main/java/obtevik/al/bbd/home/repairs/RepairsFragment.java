/*
 * Shows a list of repairs, loaded either from the local Realm database or from the repairs search
 * HTTP service, and switches between the list, no-data, no-internet and error panels. The host
 * calls setClientId or setUserId before the view is created, and onViewCreated uses those values
 * to choose the first load. After that, EventBus messages drive later loads: a search event goes
 * online or local depending on the dates, and a swipe-to-refresh event reloads every local repair.
 * Both load paths fill repairsList, post StopRefreshingEvent and then either hand the list to the
 * adapter or show a status panel.
 */
package obtevik.al.bbd.home.repairs;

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
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.RepairsAdapter;
import obtevik.al.bbd.data.event.SearchRepairsEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class RepairsFragment extends Fragment {

    private RecyclerView rvRepairs;
    private LinearLayout noDataView, noInternetView, errorView;
    private AVLoadingIndicatorView loading;
    private RepairsAdapter adapter;
    private ArrayList<Repair> repairsList;
    /**
     * Zero means "not set"; the client and user ids are cleared after their first use in
     * onViewCreated.
     */
    private int clientId = 0, clientIdOnline = 0, userId = 0;
    /**
     * Opened in onViewCreated and closed in onDestroyView, so it is usable only while the view
     * exists.
     */
    private Realm realm;

    public static RepairsFragment newInstance() {
        RepairsFragment fragment = new RepairsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume so listeners learn that this screen is showing again.
        EventBus.getDefault().post(new SetFragmentTagEvent("repairs_ft", getResources().getString(R.string.menu_item_repairs), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means search and refresh events reach
        // this fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Set the views of the fragment
     * @param inflater view inflater
     * @param container container
     * @param savedInstanceState instance state
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_repairs, container, false);
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeRealm();
        initializeComponents(view);
        afterInitialization();
        // With neither id set, all local repairs are shown. A client id takes precedence over a
        // user id; if both are set, only the client branch runs and userId is left for a later
        // view creation.
        if (clientId == 0 && userId == 0) {
            loadDataFromRealm(0, null, null);
        } else {
            if (clientId != 0) {
                if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                    if (clientIdOnline == 0) {
                        // A client that has no online id cannot be searched on the server, so the
                        // no-data panel is shown instead.
                        hideViews(2);
                    } else {
                        // The server knows the client by its online id.
                        callGetRepairsApi(ObtevikEngine.getUser().getId(), clientIdOnline, null, null);
                    }
                } else {
                    hideViews(1);
                }
                // Cleared so that a recreated view, for example one coming back from the back
                // stack, falls to the local load-all branch instead of repeating this request.
                clientId = 0;
            } else {
                if (userId != 0) {
                    if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                        callGetRepairsApi(userId, 0, null, null);
                    } else {
                        hideViews(1);
                    }
                    userId = 0;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initializeRealm in onViewCreated; each new view opens a fresh instance.
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This fragment is created whether a client is selected
     * The parameters will be used when calling the service/loading local data
     * @param clientId selected client
     */
    public void setClientId(int clientId, int clientIdOnline) {
        this.clientId = clientId;
        this.clientIdOnline = clientIdOnline;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Set and get the local database instance
     */
    private void initializeRealm() {
        // Realm.init must run before getInstance, and the configuration comes from ObtevikEngine.
        Realm.init(getActivity());
        this.realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    /**
     * We initialize the different components of the fragment views
     */
    private void initializeComponents(View view) {
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        noInternetView = (LinearLayout) view.findViewById(R.id.llNoInternet);
        errorView = (LinearLayout) view.findViewById(R.id.llError);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.repairsLoading);
        rvRepairs = (RecyclerView) view.findViewById(R.id.rvRepairs);
    }

    private void afterInitialization() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvRepairs.setLayoutManager(linearLayoutManager);
        rvRepairs.setItemAnimator(new DefaultItemAnimator());
        rvRepairs.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvRepairs.setHasFixedSize(false);
        // Instantiate the adapters and set it to the list
        adapter = new RepairsAdapter(repairsList, realm);
        rvRepairs.setAdapter(adapter);
        rvRepairs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical movement, up or down, asks for the floating button to be hidden; it
                // is shown again when scrolling stops.
                if (dy > 0 || dy < 0) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, false));
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, true));
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Here we handle the different views with the possible results from any call
     * @param state status
     */
    private void hideViews(int state) {
        // Every panel is hidden first, so exactly one panel is visible afterwards: 1 no internet,
        // 2 no data, 3 error, 4 the list. Any other value, such as the -1 used before a request,
        // leaves all four hidden while the loading indicator shows.
        rvRepairs.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (state == 1) {
            noInternetView.setVisibility(View.VISIBLE);
        } else if (state == 2) {
            noDataView.setVisibility(View.VISIBLE);
        } else if (state == 3) {
            errorView.setVisibility(View.VISIBLE);
        } else if (state == 4) {
            rvRepairs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All done, let's fill the repairs list
     */
    private void fillRepairsList() {
        adapter.setItemsList(repairsList);
        loading.smoothToHide();
        hideViews(4);
    }

    /**
     * Get the repairs based on the client and the dates
     * @param cId client id
     * @param startDate start date to search
     * @param endDate end date to search
     */
    private void loadDataFromRealm(int cId, DateTime startDate, DateTime endDate) {
        loading.smoothToShow();
        // A new list is built each time, so results from an earlier search are not merged into
        // this one.
        repairsList = new ArrayList<>();
        RealmQuery<Repair> query = realm.where(Repair.class);
        // A client id of 0 means no client filter, so repairs for all clients are returned.
        if (cId != 0) {
            query.equalTo("clientId", cId);
        }
        if (startDate != null && endDate != null) {
            // The end date is moved forward one day before conversion, so the upper bound reaches
            // past the chosen end date. This lets repairs that start later on that end day still
            // match. The lower bound uses the start date as given.
            query.between("startDate", ObtevikEngine.getDateWithoutTime(startDate), ObtevikEngine.getDateWithoutTime(endDate.plusDays(1)));
        } else if (startDate != null) {
            query.greaterThanOrEqualTo("startDate", ObtevikEngine.getDateWithoutTime(startDate));
        } else if (endDate != null) {
            query.lessThanOrEqualTo("startDate", ObtevikEngine.getDateWithoutTime(endDate.plusDays(1)));
        }
        // Results come newest first by startDate.
        RealmResults<Repair> results = query.findAllSorted("startDate", Sort.DESCENDING);
        if (results != null) {
            // copyFromRealm produces unmanaged copies, so the list does not depend on this Realm
            // instance staying open.
            repairsList.addAll(realm.copyFromRealm(results));
        }
        // Stop the refresh layout loading animation
        EventBus.getDefault().post(new StopRefreshingEvent());
        // An empty result, or a missing adapter, shows the no-data panel instead of the list.
        if (repairsList != null && repairsList.size() != 0 && adapter != null) {
            fillRepairsList();
        } else {
            hideViews(2);
        }
        loading.smoothToHide();
    }

    /**
     * Call the repairs HTTP service
     */
    private void callGetRepairsApi(int uId, int cId, DateTime startDate, DateTime endDate) {
        // Both ids are always sent; a 0 client id is passed to the server as is, as in the
        // user-only load from onViewCreated.
        String url = ObtevikEngine.getBaseUrl(getContext()) + "/repairs/search?user_id=" + uId + "&client_id=" + String.valueOf(cId);
        if (startDate != null) {
            // Dates are sent as year-month-day with two-digit month and day; month 3, day 7 gives
            // "-03-07". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            String formattedStartDate = startDate.getYear() + "-"
                    + String.format(Locale.ENGLISH, "%02d", startDate.getMonthOfYear()) + "-"
                    + String.format(Locale.ENGLISH, "%02d", startDate.getDayOfMonth());
            url += "&start_date=" + formattedStartDate;
        }
        if (endDate != null) {
            String formattedEndDate = endDate.getYear() + "-"
                    + String.format(Locale.ENGLISH, "%02d", endDate.getMonthOfYear()) + "-"
                    + String.format(Locale.ENGLISH, "%02d", endDate.getDayOfMonth());
            url += "&end_date=" + formattedEndDate;
        }
        new HttpGetRepairsAsync().execute(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchRepairsEvent event) {
        if (event != null) {
            final DateTime startDate = event.getStartDate();
            final DateTime endDate = event.getEndDate();
            // The decision between server and local search depends on the start date as judged by
            // ObtevikEngine.proceedWithOnlineSearch. Without network, the online path shows the
            // no-internet panel and does not fall back to local data.
            if (ObtevikEngine.proceedWithOnlineSearch(startDate, 0)) {
                if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                    callGetRepairsApi(ObtevikEngine.getUser().getId(), event.getClientId(), startDate, endDate);
                } else {
                    hideViews(1);
                }
            } else {
                loadDataFromRealm(event.getClientId(), startDate, endDate);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        if (event != null) {
            // A refresh always reloads every local repair and ignores any client or date filter
            // from an earlier search.
            loadDataFromRealm(0, null, null);
        }
    }

    /**
     * Runs the GET request and JSON parsing off the main thread. Results are kept in the task's
     * own fields until onPostExecute replaces repairsList on the main thread.
     */
    private class HttpGetRepairsAsync extends AsyncTask<String, String, String> {

        private HttpResponse tempResponse;
        private ArrayList<Repair> tempRepairs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.smoothToShow();
            hideViews(-1);
            tempRepairs = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                tempResponse = ObtevikEngine.retrieveStream(params[0]);
                // Only a status of 0 leads to parsing the body; any other status is reported in
                // onPostExecute as an error.
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Date fields in the JSON must match this pattern, or parsing throws and is
                    // handled in the catch below.
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempRepairs = gsonBuilder.create().fromJson(reader, new TypeToken<Collection<Repair>>(){}.getType());
                    reader.close();
                }
            } catch (Exception e) {
                Log.i("bbd_log_tag", "RepairsFragment HttpGetRepairsAsync doInBackground Exception: " + e.toString());
                // A failed request or parse leaves no list, which onPostExecute shows as no data
                // when the status was 0.
                tempRepairs = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Sent before the status check so the refresh animation stops whatever the outcome.
            EventBus.getDefault().post(new StopRefreshingEvent());
            // Status 0 with a non-empty list shows the list, status 0 with an empty or missing
            // list shows no data, and any other status shows the error panel.
            if (tempResponse.getStatus() == 0) {
                if (tempRepairs != null && tempRepairs.size() != 0 && adapter != null) {
                    repairsList = tempRepairs;
                    fillRepairsList();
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
