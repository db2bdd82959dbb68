/*
 * Shows a list of debts, first from the local Realm store and then from the server when a search
 * event arrives. On view creation it opens a Realm instance, wires the search box and
 * RecyclerView, and loads every stored debt newest first by sortDate. Typing in the search box
 * reruns that query with a case-insensitive substring filter on client or user name. A
 * SearchInvoiceEvent builds a query URL and runs it on a background AsyncTask; the parsed result
 * replaces debtsList and is sorted the same way. Both paths post StopRefreshingEvent and end in
 * fillDebtsList or hideViews, which decides which view is visible.
 */
package obtevik.al.bbd.home.debts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.DebtsAdapter;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.ApiResponse;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class DebtsFragment extends Fragment {

    //App UI
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;

    // Offline data
    private Realm realm;

    private EditText etSearch;
    private RecyclerView rvDebts;
    private DebtsAdapter adapter;
    /**
     * Backing list handed to the adapter. Local loads clear and refill it in place, while a
     * successful server reply replaces the reference with the parsed list before fillDebtsList
     * passes it on.
     */
    private ArrayList<Debt> debtsList = new ArrayList<>();

    public DebtsFragment() {
    }

    public static DebtsFragment newInstance() {
        DebtsFragment fragment = new DebtsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started with the fragment's own context, which is available here
        // because onCreate runs after attachment.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so a subscriber receives the tag and the localized menu title of
        // the screen shown last.
        EventBus.getDefault().post(new SetFragmentTagEvent("debts_ft", getResources().getString(R.string.menu_item_debts), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the @Subscribe handlers below
        // only get events while the fragment is started; non-sticky events posted while stopped
        // are not queued for it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: realm must be open before the first query, and the views and adapter must
        // exist before loadDataFromRealm shows the loader and fills the list.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();
        loadDataFromRealm(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onViewCreated. The list still works afterwards because it
        // holds unmanaged copies made by copyFromRealm.
        realm.close();
    }

    private void initializeRealm() {
        // Realm.init has to run before getInstance; the configuration comes from ObtevikEngine.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        etSearch = (EditText) view.findViewById(R.id.etDebtsSearch);
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.debtsLoading);
        rvDebts = (RecyclerView) view.findViewById(R.id.rvDebts);
    }

    private void afterInitialization() {
        implementTextWatcherToEditText();
        implementAdapterToRecyclerView();
    }

    private void implementTextWatcherToEditText() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String temp = String.valueOf(s);
                    // An empty box passes null, which loads every debt without a filter. Any other
                    // text, even a single space, is used as the search term.
                    if (temp.equalsIgnoreCase("")) {
                        loadDataFromRealm(null);
                    } else {
                        loadDataFromRealm(temp);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void implementAdapterToRecyclerView() {
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity());
        rvDebts.setLayoutManager(llManager);
        rvDebts.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL);
        rvDebts.addItemDecoration(dividerItemDecoration);
        rvDebts.setHasFixedSize(false);
        // The adapter is built once around debtsList; later updates go through setItemsList rather
        // than a new adapter.
        adapter = new DebtsAdapter(debtsList);
        rvDebts.setAdapter(adapter);
    }

    private void fillDebtsList() {
        adapter.setItemsList(debtsList);
        loading.smoothToHide();
        // Id 4 makes the RecyclerView the only visible view; see hideViews.
        hideViews(4);
    }

    /**
     * Hides both the list and the no-data view, then reveals one of them: 2 shows the no-data view
     * and 4 the list. Any other id (callers pass -1, 1 and 3) leaves both hidden.
     */
    private void hideViews(int id) {
        rvDebts.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        switch (id) {
            case 2:
                noDataView.setVisibility(View.VISIBLE);
                break;
            case 4:
                rvDebts.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadDataFromRealm(String term) {
        loading.smoothToShow();
        RealmResults<Debt> transactions;
        // null means no filter: every Debt, newest sortDate first.
        if (term == null) {
            transactions = realm.where(Debt.class)
                    .findAllSorted("sortDate", Sort.DESCENDING);
        } else {
            // Each side of or() wraps the term in * wildcards, so the term "an" matches any
            // clientName or userFullname containing "an" in any case. Results keep the same
            // descending sortDate order.
            transactions = realm.where(Debt.class)
                    .like("clientName", "*" + term + "*", Case.INSENSITIVE)
                    .or()
                    .like("userFullname", "*" + term + "*", Case.INSENSITIVE)
                    .findAllSorted("sortDate", Sort.DESCENDING);
        }

        // Tells a subscriber to end any swipe-refresh indicator before the list is filled.
        EventBus.getDefault().post(new StopRefreshingEvent());
        if (transactions != null) {
            debtsList.clear();
            // copyFromRealm detaches the results from the Realm instance, so debtsList stays
            // readable after realm.close() in onDestroyView.
            debtsList.addAll(realm.copyFromRealm(transactions));
            // fillDebtsList shows the list even when it is empty; unlike the server path, this
            // path never selects the no-data view.
            fillDebtsList();
        }
    }

    // Reloads the local data on swipe-to-refresh
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        if (event != null) {
            // A swipe refresh ignores any search text and reloads the unfiltered local list.
            loadDataFromRealm(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchInvoiceEvent event) {
        if (event != null) {
            // Without a network the request is not sent, and both the list and the no-data view
            // are hidden.
            if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                callGetDebtsApi(event.getAgentId(), event.getClientId(), event.getStartDate(), event.getEndDate());
            } else {
                hideViews(1);
            }
        }
    }

    /**
     * Builds the search URL from the filter values and runs it in the background. user_id is
     * always sent; the other parameters are sent only when set. For example, agent 0, signed-in
     * user 12 and client 5 with no dates give .../debts/search?user_id=12&client_id=5.
     */
    private void callGetDebtsApi(int agentId, int clientId, DateTime startDate, DateTime endDate) {
        // An agent id of 0 falls back to the signed-in user's id.
        if (agentId == 0) {
            agentId = ObtevikEngine.getUser().getId();
        }

        String url = ObtevikEngine.getBaseUrl(getContext()) + "/debts/search?user_id=" + agentId;

        if (clientId != 0) {
            String clID = String.valueOf(clientId);
            url = url + "&client_id=" + clID;
        }

        if (startDate != null) {
            // Dates are written year-month-day, with month and day zero-padded by %02d, so month 3
            // and day 7 become 03 and 07. Locale.ENGLISH keeps the digits ASCII whatever the
            // device locale.
            String sDate = startDate.getYear() + "-"
                    + String.format(Locale.ENGLISH, "%02d", startDate.getMonthOfYear()) +
                    "-" + String.format(Locale.ENGLISH, "%02d", startDate.getDayOfMonth());
            url = url + "&start_date=" + sDate;
        }

        if (endDate != null) {
            String eDate = endDate.getYear() + "-"
                    + String.format(Locale.ENGLISH, "%02d", endDate.getMonthOfYear()) +
                    "-" + String.format(Locale.ENGLISH, "%02d", endDate.getDayOfMonth());
            url = url + "&end_date=" + eDate;
        }

        // A new task is created per search, because an AsyncTask instance can be executed only
        // once.
        new HttpGetDebtsAsync().execute(url);
    }

    /**
     * Fetches and parses one URL off the main thread. doInBackground stores the raw response and
     * the parsed body in fields, and onPostExecute reads them on the main thread. The result
     * string is unused and is always null.
     */
    private class HttpGetDebtsAsync extends AsyncTask<String, String, String> {
        private HttpResponse tempResponse;
        private ApiResponse<Debt> tempDebt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled()) {
                loading.smoothToShow();
                // -1 matches neither case in hideViews, so both views are hidden while the loader
                // shows.
                hideViews(-1);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                tempResponse = ObtevikEngine.retrieveStream(params[0]);

                // A body is parsed only for status 0. For any other status tempDebt stays null,
                // and onPostExecute takes the hideViews(3) branch.
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Gson uses this pattern to read the date fields in the JSON body.
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

                    Gson gson = gsonBuilder.create();

                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    // The anonymous TypeToken subclass keeps the generic ApiResponse<Debt> type,
                    // which a plain class literal would lose to erasure.
                    tempDebt = gson.fromJson(reader,
                            new TypeToken<ApiResponse<Debt>>() {
                            }.getType());
                    reader.close();
                }

            } catch (Exception ex) {
                Log.i("bbd_log_tag", "InvoicesFragment HttpGetInvoicesAsync doInBackground Exception: " + ex.toString());
                // Any failure while fetching or parsing leaves tempDebt null.
                tempDebt = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                EventBus.getDefault().post(new StopRefreshingEvent());
                // Three outcomes: status 0 with at least one debt shows the list, status 0 with a
                // null or empty body shows the no-data view, and any other status hides both
                // views.
                if (tempResponse.getStatus() == 0) {
                    if (tempDebt != null && tempDebt.getResponseData() != null
                            && tempDebt.getResponseData().size() != 0 && adapter != null) {
                        debtsList = tempDebt.getResponseData();

                        // Comparing o2 to o1 puts the newest sortDate first, matching the order of
                        // the local query.
                        Collections.sort(debtsList, new Comparator<Debt>() {
                            @Override
                            public int compare(Debt o1, Debt o2) {
                                return o2.getSortDate().compareTo(o1.getSortDate());
                            }
                        });

                        fillDebtsList();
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
