package obtevik.al.bbd.home.meetings;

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
import obtevik.al.bbd.adapter.MeetingsAdapter;
import obtevik.al.bbd.data.event.HideToolbarEvent;
import obtevik.al.bbd.data.event.SearchMeetingEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Meeting;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Class MeetingsFragment, fragment used to show meetings data.
 * Implements necessary methods for loading Realm and online data into the list.
 * Implements listeners and event receivers.
 */
public class MeetingsFragment extends Fragment {

    private LinearLayout noDataView;
    private LinearLayout noInternetView;
    private LinearLayout errorView;
    private AVLoadingIndicatorView loading;
    private RecyclerView rvMeetings;

    private MeetingsAdapter adapter;
    private ArrayList<Meeting> meetingsList;
    private Realm realm;

    //---> filter data
    private boolean showToday = true;
    private int clientId = 0;
    private int clientIdOnline = 0;
    private int userId = 0;

    // ---> methods
    /**
     * Creates and returns a new instance of the fragment.
     * @return a new instance of the MeetingsFragment.
     */
    public static MeetingsFragment newInstance() {
        return new MeetingsFragment();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on creation of the fragment, initializes Fabric service for crashes monitoring.
     * @param savedInstanceState - bundle with necessary parameters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize fabric service, type crash monitoring
        Fabric.with(getContext(), new Crashlytics());
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on fragment resume action, posts the information needed for the fragment
     * to the parent activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        int isFiltered = 0;
        // The parent is told the list is filtered while a client or user filter is still pending.
        // Both are cleared once the first search uses them.
        if ((clientId != 0) || (userId != 0))
            isFiltered = 1;
        // post data to the parent activity through the EventBus
        EventBus.getDefault().post(new SetFragmentTagEvent("meetings_ft", getResources().getString(R.string.menu_item_meetings), isFiltered));
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on fragment start, necessary to register {@link EventBus} to receive events,
     * important to be called here, otherwise events will not be received.
     */
    @Override
    public void onStart() {
        super.onStart();
        // register event-bus to work properly
        EventBus.getDefault().register(this);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on fragment stop, unregisters the event receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        // unregister event-bus
        EventBus.getDefault().unregister(this);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on fragment creation, inflates the fragment xml layout.
     * @param inflater - xml inflation parameter.
     * @param container - view group of the fragment.
     * @param savedInstanceState - bundle with necessary parameters.
     * @return fragment view - {@link View}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meetings, container, false);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Initializes views and values, starts loading of the data.
     * @param view - {@link View} of the fragment.
     * @param savedInstanceState - bundle with necessary parameters.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initialize components and views
        initializeRealm();
        // Realm must be opened before afterInitialization, because the adapter is built with it.
        // Views must be found before the layout manager and adapter are set on them.
        initializeComponents(view);
        afterInitialization();
        // load first set of data - TODAY - into the list
        loadDataFromRealm(0, new DateTime(), new DateTime());
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Closes the Realm opened in onViewCreated; a new view opens a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on fragment attachment to the parent view.
     * @param context - fragment context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method ran on detachment of the fragment from the parent activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Sets the values given as parameters to the global fragment's values to
     * be used for calculation and filters of the data.
     * @param client_id - int value of client id from {@link Client}.
     * @param client_id_online - int value of the client's online id, 0 if the client has no online data.
     */
    public void setClientId(int client_id, int client_id_online) {
        clientId = client_id;
        clientIdOnline = client_id_online;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Sets the values given as parameters to the global fragment's value to
     * be used for calculation and filter of the data.
     * @param user_id - int value of user id from {@link obtevik.al.bbd.data.models.api.User}.
     */
    public void setUserId(int user_id) {
        userId = user_id;
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Method used for initialization of the Realm and RealmConfiguration objects.
     */
    private void initializeRealm() {
        // initialize realm and configuration data objects
        Realm.init(getActivity());
        // Realm.init must run before getInstance, or no instance can be obtained.
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Basic initialization of the views and components of the fragment layout.
     * @param view - layout view.
     */
    private void initializeComponents(View view) {
        // initialize components and views - linear layout, rv adapter and loading animation
        noDataView = view.findViewById(R.id.llNoData);
        noInternetView = view.findViewById(R.id.llNoInternet);
        errorView = view.findViewById(R.id.llError);
        loading = view.findViewById(R.id.meetingsLoading);
        rvMeetings = view.findViewById(R.id.rvMeetings);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * After initialization of initial components and views set additional components and properties.
     */
    private void afterInitialization() {
        // set layout manager, item animator, divider settings and fixed size of recyclerview list
        // set scroll listener on recyclerview object
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        rvMeetings.setLayoutManager(lm);
        rvMeetings.setItemAnimator(new DefaultItemAnimator());
        rvMeetings.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvMeetings.setHasFixedSize(false);
        // meetingsList is still null at this point. The list only reaches the adapter through
        // setItemsList, after loadDataFromRealm runs.
        adapter = new MeetingsAdapter(meetingsList, realm);
        rvMeetings.setAdapter(adapter);
        rvMeetings.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical movement, up or down, hides the fab. It comes back only when
                // scrolling goes idle.
                if (dy > 0 || dy < 0) {
                    // hide fab on scroll
                    EventBus.getDefault().post(new ShowHideFabEvent(1, false));
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // show fab on scroll stop
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, true));
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

    }

    //----------------------------------------------------------------------------------------------

    /**
     * Shows or hides certain views, depending on the current state found via passed value.
     * @param state - int number of the state.
     */
    private void hideViews(int state) {
        // hide all possible elements - views IMPORTANT -> LOADING is hidden separately
        // 1 - INTERNET     2 - NO DATA     3 - ERROR     4 - LAYOUT      other - none
        rvMeetings.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        //---> show views by current state - IMPORTANT -> LOADING is shown/hidden separately
        if (state == 1)
            noInternetView.setVisibility(View.VISIBLE);
        else if (state == 2)
            noDataView.setVisibility(View.VISIBLE);
        else if (state == 3)
            errorView.setVisibility(View.VISIBLE);
        else if (state == 4)
            rvMeetings.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Fills the list with data retrieved from current set {@link ArrayList}.
     */
    private void fillMeetingsList() {
        // The adapter receives the current meetingsList reference. onPostExecute replaces that
        // reference before calling here.
        adapter.setItemsList(meetingsList);
        loading.smoothToHide();
        hideViews(4);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Read data from Realm DB depending on filter criteria received
     * from currently visible date range.
     * @param clientId - int value of client from {@link Client}
     * @param startDate - {@link DateTime} start date from total date range.
     * @param endDate - {@link DateTime} ending date from total date range.
     */
    private void loadDataFromRealm(int clientId, DateTime startDate, DateTime endDate) {
        loading.smoothToShow();
        meetingsList = new ArrayList<>();
        // check if client is applied as filter parameter
        // if so get only client meetings, if not get all user meetings [ call filter for user id ]
        RealmQuery<Meeting> query = realm.where(Meeting.class);
        // This parameter hides the clientId field. Refreshes pass 0 here even while a client
        // filter is set.
        if (clientId != 0) {
            query.equalTo("clientId", clientId);
        } else
            query.equalTo("userId", ObtevikEngine.getUser().getId()).findAll().where();
        // set filter dates if filters are present
        if (startDate != null && endDate != null) {
            // With start and end both today, this spans today's midnight to the next midnight, so
            // meetings at any hour of the end day are included.
            query.between("date",
                    ObtevikEngine.getDateWithoutTime(startDate),
                    ObtevikEngine.getDateWithoutTime(endDate.plusDays(1))); // add one day for next day results because of the time issue
        } else if (startDate != null) {
            query.greaterThanOrEqualTo("date", ObtevikEngine.getDateWithoutTime(startDate));
        } else if (endDate != null) {
            // The end bound is moved one day ahead for the same reason as in the range case, so
            // meetings later on the end day still match.
            query.lessThanOrEqualTo("date", ObtevikEngine.getDateWithoutTime(endDate.plusDays(1))); // add one day for next day results because of the time issue
        }
        // get the results
        RealmResults<Meeting> results = query.findAllSorted("sortDate", Sort.DESCENDING);
        if (results != null) {
            // Unmanaged copies are held, so the list does not depend on the Realm query results
            // staying live.
            meetingsList.addAll(realm.copyFromRealm(results));
        }
        // The refresh indicator is told to stop on every path, including when there is no data.
        EventBus.getDefault().post(new StopRefreshingEvent());
        // check list size and see if views and list should be filled with data
        if ((meetingsList == null) || (meetingsList.size() == 0) || (adapter == null)) {
            hideViews(2);
        } else
            fillMeetingsList();
        loading.smoothToHide();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Method that will execute http get request from server.
     * @param userId - int value of user id, to get meetings for.
     * @param clientId - int value of client id, to get meetings for.
     * @param startDate - {@link DateTime} start date of date range.
     * @param endDate - {@link DateTime} end date of date range.
     */
    private void callGetMeetingsApi(int userId, int clientId, DateTime startDate, DateTime endDate) {
        // build url request and get start and end date if applied as filters
        String url = ObtevikEngine.getBaseUrl(getContext()) + "/meetings/search?user_id=" + userId + "&client_id=" + String.valueOf(clientId);
        // check if start date and end date are present as parameters, form them according to format pattern
        if (startDate != null) {
            // The format is yyyy-MM-dd with month and day padded to two digits, so month 3 and day
            // 7 become "-03-07". Locale.ENGLISH keeps ASCII digits whatever the device locale is.
            // The year is not padded.
            String formatted = String.valueOf(startDate.getYear()) + "-" + String.format(Locale.ENGLISH,"%02d", startDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH,"%02d", startDate.getDayOfMonth());
            url += "&start_date=" + formatted;
        }
        if (endDate != null) {
            String formatted = String.valueOf(endDate.getYear()) + "-" + String.format(Locale.ENGLISH,"%02d", endDate.getMonthOfYear()) + "-" + String.format(Locale.ENGLISH,"%02d", endDate.getDayOfMonth());
            url += "&end_date=" + formatted;
        }
        // execute
        new HttpGetMeetingsAsync().execute(url);
    }

    //----------------------------------------------------------------------------------------------

    /**
    * Event bus receiver method, waiting for the messages with {@link SearchMeetingEvent} type of data
    * returns the type of the event when message is received in that class.
    * All the differently set mentioned global filter helpers are used here as well for
    * filter calculations and proper data from server / realm to show.
    * {@link ThreadMode} parameter is set on the MAIN thread.
    * @param msg - meetings search event.
    */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchMeetingEvent msg) {
        if (msg != null) {
            // see if should show today events
            showToday = msg.isShowToday();
            // get start and end date for applied meetings filters
            DateTime start = msg.getStartDate();
            DateTime end = msg.getEndDate();
            // standard global sync - part of main app filters
            if ((clientId == 0) && (userId == 0)) {
                // see if should do online search or normal search in Realm DB
                if (ObtevikEngine.proceedWithOnlineSearch(start, 0)) {
                    // see if online search
                    if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                        // The user filter field is 0 in this branch, so the signed-in user's id is
                        // used.
                        callGetMeetingsApi(ObtevikEngine.getUser().getId(), msg.getClientId(), start, end);
                    } else {
                        // Offline with an online search needed, only the no-internet view is
                        // shown. Realm is not used as a fallback.
                        hideViews(1);
                    }
                } else
                    // offline search
                    loadDataFromRealm(msg.getClientId(), start, end);
            }
            // client global sync and other logic
            // use client filter data - part of global client filters
            else {
                // client
                if (clientId != 0) {
                    // hide global toolbar search view
                    EventBus.getDefault().post(new HideToolbarEvent());
                    // see if should do online search or search Realm DB
                    if (ObtevikEngine.proceedWithOnlineSearch(start, 0)) {
                        if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                            // A client with no online id can have no server meetings, so the
                            // no-data view is shown without making a request.
                            if (clientIdOnline == 0) {
                                // client has no online data
                                hideViews(2);
                            } else {
                                // The server knows the client by its online id.
                                callGetMeetingsApi(ObtevikEngine.getUser().getId(), clientIdOnline, start, end);
                            }
                        } else {
                            hideViews(1);
                        }
                    } else {
                        loadDataFromRealm(clientId, start, end);
                    }
                    // The client filter applies to one search only. Resetting it sends later
                    // searches down the global branch and makes onResume report the list as
                    // unfiltered.
                    clientId = 0;
                }
                // user
                else if (userId != 0) {
                    // hide search option on toolbar
                    EventBus.getDefault().post(new HideToolbarEvent());
                    // user meetings are always searched online
                    if (ObtevikEngine.isNetworkAvailable(getActivity())) {
                        // A client id of 0 asks the server for every client's meetings of this
                        // user.
                        callGetMeetingsApi(userId, 0, start, end);
                    } else {
                        hideViews(1);
                    }
                    // The user filter is also single-use and is cleared after the first search
                    // that reads it.
                    userId = 0;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
    * Event bus receiver method, waiting for the messages with {@link SwipeToRefreshEvent} type of data
    * returns the type of the event when message is received in that class.
    * {@link ThreadMode} parameter is set on the MAIN thread.
    * Used to notify data refresh event. If on this event appears here will check
    * for showToday local data and show proper data depending on that value.
    * @param msg - refreshing event.
    */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent msg) {
        if (msg != null) {
            // check if should refresh today data or generic filter data
            if (showToday)
                loadDataFromRealm(0, new DateTime(), new DateTime());
            else
                loadDataFromRealm(0, null, null);
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
    * Class {@link HttpGetMeetingsAsync}, used to handle execution of request for retrieving
    * {@link Meeting} data from server.
    * Extends {@link AsyncTask}.
    * Override normal lifecycle calls.
    * Implements helper methods for preparations before and after server call is executed.
    * Grabs the status code first and depending on the status founds out what to do with
    * the result from the server, retrieves data from input stream, parses the online data, saves
    * the data into local list of meetings and passes it back to the fragment for being shown.
    */
    private class HttpGetMeetingsAsync extends AsyncTask<String, String, String> {

        // ---> helper fields
        private HttpResponse tempResponse;
        /**
         * Stays null unless the status is 0 and parsing succeeds.
         */
        private ArrayList<Meeting> tempMeetings;

        //----------------------------------------------------------------------------------------------

        /**
        * Method called when executing {@link AsyncTask}.
        * Prepares loading and view on proper state.
        */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // initialize loading and views on UI
            loading.smoothToShow();
            // -1 matches no state, so every view is hidden while only the loading indicator shows.
            hideViews(-1);
            // initialize meetings list
            meetingsList = new ArrayList<>();
        }

        //----------------------------------------------------------------------------------------------

        /**
        * Method, performs background parallel task that fetches data from the server,
        * parses data and saves it for future use.
        * All the errors are handled in onPostExecute method.
        * @param url url to start the operation from.
        * @return null as result, will check status code in post execute.
        */
        @Override
        protected String doInBackground(String... url) {
            try {
                // execute stream and get the data if proper http response status
                tempResponse = ObtevikEngine.retrieveStream(url[0]);
                // Only status 0 is parsed. Any other status leaves tempMeetings unset, and
                // onPostExecute shows the error view.
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gb = new GsonBuilder();
                    // Dates in the response must use this exact pattern, or parsing throws and the
                    // catch below yields no list.
                    gb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gb.create();
                    // Gson builds an ArrayList for a Collection type, which is what allows the
                    // assignment to tempMeetings.
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempMeetings = gson.fromJson(reader, new TypeToken<Collection<Meeting>>() {
                    }.getType());
                    reader.close();
                }
                // in case of server status fail or error or exceptions - keep null as parsed meetings list
            } catch (Exception ex) {
                Log.i("bbd_log_tag","MeetingsFragment HttpGetMeetingsAsync doInBackground Exception: " + ex.toString());
                // A failed parse or stream ends up as a null list, which onPostExecute shows as no
                // data.
                tempMeetings = null;
            }
            return null;
        }

        //----------------------------------------------------------------------------------------------

        /**
        * Method, executed as part of {@link AsyncTask} when background task is complete.
        * Gets the returned result or result status codes to see how to handle the
        * further actions. If the result is fine and the list of fetched meetings is not null,
        * it will be set as main list and shown to the user in rv list.
        * @param s parameter that represents final result of AsyncTask when completed.
        */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Posted first so the refresh indicator stops on success, empty and error results
            // alike.
            EventBus.getDefault().post(new StopRefreshingEvent());
            // if status is fine and list not null fill the main list with data else - show no-data page
            if (tempResponse.getStatus() == 0) {
                if ((tempMeetings == null) || (tempMeetings.size() == 0) || (adapter == null)) {
                    hideViews(2);
                } else {
                    meetingsList = tempMeetings;
                    // sort before showing
                    Collections.sort(meetingsList, new Comparator<Meeting>() {
                        @Override
                        public int compare(Meeting o1, Meeting o2) {
                            // The arguments are reversed so the latest sortDate comes first,
                            // matching the Realm query's descending sort.
                            return o2.getSortDate().compareTo(o1.getSortDate());
                        }
                    });
                    fillMeetingsList();
                }
            } else {
                hideViews(3);
            }
            loading.smoothToHide();
        }
    }
}
