/*
 * Downloads a user's marketing invoices and shows them in a list ordered by descending sort date.
 * The request can be narrowed to a client and a date range. When there is nothing to list, it
 * shows a no-internet, no-data or error panel instead. onViewCreated sets up the list and starts
 * an unfiltered request. Further requests start from SearchInvoiceEvent and SwipeToRefreshEvent,
 * which arrive on the main thread through EventBus only between onStart and onStop. Each request
 * runs in HttpGetInvoicesAsync, which fetches and parses JSON in the background and then picks the
 * visible view through hideViews. clientId and userId must be set before the view is created for
 * the first request to use them.
 */
package obtevik.al.bbd.home.marketing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import obtevik.al.bbd.adapter.MarketingInvoicesAdapter;
import obtevik.al.bbd.data.event.SearchInvoiceEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.MarketingInvoice;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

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

public class MarketingFragment extends Fragment {

    // XML Views
    private LinearLayout noDataView, noInternetView, errorView;
    private AVLoadingIndicatorView loading;
    private RecyclerView rvInvoices;

    // Recycler
    private MarketingInvoicesAdapter adapter;

    // Realm
    private Realm realm;

    // Client Id to filter marketings
    private int clientId = 0;

    // User Id to filter marketings
    private int userId = 0;

    // Data
    private ArrayList<MarketingInvoice> invoicesList;

    public MarketingFragment() {
        // Required empty public constructor
    }

    public static MarketingFragment newInstance() {
        return new MarketingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started with this fragment's context each time the fragment is created,
        // before any request can run.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        // Each time the fragment resumes it posts a SetFragmentTagEvent carrying its tag string,
        // the localized marketing menu title and 0, so subscribers can tell which screen is in
        // front.
        super.onResume();
        // Set the fragment's tag
        EventBus.getDefault().post(new SetFragmentTagEvent(
                "marketing_invoices_ft",
                getResources().getString(R.string.menu_item_marketing),
                0
        ));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pair up, so the onMessage handlers run only
        // while the fragment is started; a search or refresh posted while it is stopped is not
        // received.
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_marketing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views must be looked up before afterInitialization configures the list, and both must
        // happen before the request, because the task's onPreExecute touches the loading indicator
        // and the panels straight away.
        super.onViewCreated(view, savedInstanceState);
        // Initialize Components
        initializeComponents(view);
        // After initialization
        afterInitialization();

        // Proceed to download marketing data online
        callGetInvoicesApi(null, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setClientId(int clientId){
        this.clientId = clientId;
    }

    /**
     * Looks the client up in Realm by its uuid and copies its online id into clientId; if no
     * client matches, clientId keeps its previous value. The Realm is opened and closed within
     * this call, so no managed object from the query is kept.
     */
    public void setClientUuid(String clientUuid){
        initializeRealm();
        Client client = realm.where(Client.class).equalTo("uuid", clientUuid).findFirst();
        if (client != null){
            this.clientId = client.getIdOnline();
        }
        realm.close();
    }

    public void setUserId(int userId){
        this.userId = userId;
    }

    /**
     * Realm.init runs on every call before an instance is opened with the engine's configuration;
     * the caller owns the returned instance and must close it.
     */
    private void initializeRealm() {
        Realm.init(this.getContext());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        noInternetView = (LinearLayout) view.findViewById(R.id.llNoInternet);
        errorView = (LinearLayout) view.findViewById(R.id.llError);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.invoicesLoading);
        rvInvoices = (RecyclerView) view.findViewById(R.id.rvInvoices);
    }

    private void afterInitialization() {
        /**
         * Recycler View
         */
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvInvoices.setLayoutManager(linearLayoutManager);
        rvInvoices.setItemAnimator(new DefaultItemAnimator());
        rvInvoices.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvInvoices.setHasFixedSize(false);

        // invoicesList may still be null here; the downloaded list reaches the adapter later
        // through setItemsList in fillInvoicesList.
        adapter = new MarketingInvoicesAdapter(invoicesList);
        rvInvoices.setAdapter(adapter);

        rvInvoices.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical movement, up or down, posts a ShowHideFabEvent with false, and
                // reaching the idle state posts one with true, so each scroll gesture produces a
                // hide followed by a show.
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

    // Fill the results in the recyclerview
    private void fillInvoicesList() {
        // The sorted list is handed to the existing adapter rather than building a new one, then
        // the list view replaces the panels.
        adapter.setItemsList(invoicesList);
        // Stop the loading animation
        loading.smoothToHide();
        // Make recyclerView visible
        hideViews(4);
    }

    // Hide unused views
    private void hideViews(int visible) {
        // All four content views are hidden first, and then at most one is shown: 1 for no
        // internet, 2 for no data, 3 for error, 4 for the list. Any other value, such as the -1
        // used before a request, leaves everything hidden so only the loading indicator shows.
        rvInvoices.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (visible == 1) {
            noInternetView.setVisibility(View.VISIBLE);
        } else if (visible == 2) {
            noDataView.setVisibility(View.VISIBLE);
        } else if (visible == 3) {
            errorView.setVisibility(View.VISIBLE);
        } else if (visible == 4) {
            rvInvoices.setVisibility(View.VISIBLE);
        }
    }

    /**
     * API CALL
     */
    private void callGetInvoicesApi(DateTime startDate, DateTime endDate) {
        // The query is built step by step: user_id is always added, client_id only when it is
        // nonzero, and start_date and end_date only when given. Month and day are zero-padded with
        // %02d, so month 3 and day 7 become "03" and "07". With userId 5, clientId 0 and no dates,
        // the query ends at "?user_id=5".
        String combinedParams = ObtevikEngine.getBaseUrl(getContext()) + "/marketing_invoices?user_id=" + userId;
        if (clientId != 0){
            combinedParams = combinedParams + "&client_id=" + String.valueOf(clientId);
        }
        
        if (startDate != null) {
            // Starting date been chosen
            String sDate = String.valueOf(startDate.getYear()) + "-" + String.format(Locale.ENGLISH, "%02d", startDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH, "%02d", startDate.getDayOfMonth());
            combinedParams = combinedParams + "&start_date=" + sDate;
        }
        if (endDate != null) {
            // Ending date been chosen
            String eDate = String.valueOf(endDate.getYear()) + "-" + String.format(Locale.ENGLISH, "%02d", endDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH, "%02d", endDate.getDayOfMonth());
            combinedParams = combinedParams + "&end_date=" + eDate;
        }
        // A new task starts on every call and runs independently of any earlier one, so each
        // finishing task updates the views in turn.
        new HttpGetInvoicesAsync().execute(combinedParams);
    }

    /**
     * EVENT BUS
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchInvoiceEvent event) {
        if (event != null) {
            DateTime startDate = event.getStartDate();
            DateTime endDate = event.getEndDate();

            // Without a network no request is made; only the no-internet panel is shown, and the
            // current list data stays in the adapter.
            if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                callGetInvoicesApi(startDate, endDate);
            } else {
                hideViews(1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        if (event != null) {
            if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                // A refresh drops any date range and fetches again with only the user and client
                // filters.
                callGetInvoicesApi(null, null);
            } else {
                hideViews(1);
            }
        }
    }

    /**
     * ASYNC TASK FOR DOWNLOADING MARKETING INVOICES
     */
    private class HttpGetInvoicesAsync extends AsyncTask<String, String, String> {
        /**
         * These fields carry the download result from doInBackground to onPostExecute; they are
         * written on the background thread and read afterwards on the main thread.
         */
        private HttpResponse tempResponse;
        private ArrayList<MarketingInvoice> tempInvoices;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared list is replaced with a new empty one before the download, while the
            // adapter keeps whatever it was last given until the task finishes.
            if (!isCancelled()) {
                // Show loading animation
                loading.smoothToShow();
                // Hide all views
                hideViews(-1);
                // Initialize list
                invoicesList = new ArrayList<>();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Status 0 marks a successful response, and only then is the stream parsed as a
                // JSON array of MarketingInvoice with dates in "yyyy-MM-dd HH:mm:ss" form. Any
                // other status leaves tempInvoices null and leads to the error panel.
                tempResponse = ObtevikEngine.retrieveStream(params[0]);
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    Type type = new TypeToken<Collection<MarketingInvoice>>() {
                    }.getType();
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempInvoices = gson.fromJson(reader, type);
                    reader.close();
                }
            } catch (Exception e) {
                Log.i("bbd_log_tag", "InvoicesFragment HttpGetInvoicesAsync doInBackground Exception: " + e.toString());
                // A failed read or parse leaves no list and counts as a failed request, so the
                // error view is shown rather than the no-data view.
                tempInvoices = null;
                tempResponse.setStatus(-1);
            }
            // The return value is unused; results travel through the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // StopRefreshingEvent is posted on every completion, whether or not it succeeded, so a
            // running swipe-refresh indicator always ends.
            if (!isCancelled()) {
                // Stop the swipe to refresh layout, if it was running
                EventBus.getDefault().post(new StopRefreshingEvent());

                // Check the result
                if (tempResponse.getStatus() == 0) {
                    // A successful response with a null or empty array counts as no data rather
                    // than an error, so panel 2 is shown.
                    if (tempInvoices != null && tempInvoices.size() != 0) {
                        // Everything seems fine with httpresponse and invoices response
                        // Without an adapter the list can't be shown
                        if (adapter != null) {
                            invoicesList = tempInvoices;

                            // Sort invoices by date
                            Collections.sort(invoicesList, new Comparator<MarketingInvoice>() {
                                @Override
                                public int compare(final MarketingInvoice invoice1, final MarketingInvoice invoice2) {
                                    // Comparing invoice2 against invoice1 reverses the natural
                                    // order of the sort dates, so the greatest sort date ends up
                                    // first.
                                    return invoice2.getSortDate().compareTo(invoice1.getSortDate());
                                }
                            });

                            // Fill the recycler view
                            fillInvoicesList();
                        } else {
                            // No adapter to show the invoices
                            hideViews(2);
                        }
                    } else {
                        // No invoices in the response
                        hideViews(2);
                    }
                } else {
                    // Every error goes here
                    hideViews(3);
                }

                // Stop the loading animation
                loading.smoothToHide();
            }
        }
    } // end of async
}
