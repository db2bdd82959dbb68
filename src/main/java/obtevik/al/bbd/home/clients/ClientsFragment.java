package obtevik.al.bbd.home.clients;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.ClientsAdapter;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowFABEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.http.ApiModule;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists clients in one of two modes, chosen by ObtevikEngine.getSelectedDayOfWeek(). When it is
 * -1, clients come from the local Realm database. Otherwise the day's plan is fetched from the
 * server and searched in memory.
 */
public class ClientsFragment extends Fragment {

    private AVLoadingIndicatorView loading;
    private RecyclerView rvClients;
    private ClientsAdapter adapter;
    private EditText etSearch;
    private Realm realm;
    private LinearLayout noDataView;
    /**
     * The list the adapter shows. It is cleared and refilled on every load or search.
     */
    private ArrayList<Client> clientsList = new ArrayList<>();
    /**
     * The full server result that performLocalSearch filters. It is filled only in server mode and
     * kept separate so that clearing clientsList loses nothing.
     */
    private ArrayList<Client> permanentClientsList = new ArrayList<>();

    /**
     * Creates a new instance of this Fragment.
     */
    public static ClientsFragment newInstance() {
        return new ClientsFragment();
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
     * The Framework Methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
     -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set toolbar title
        EventBus.getDefault().post(
                new SetFragmentTagEvent("clients_ft",
                        getResources().getString(R.string.menu_item_customers),
                        0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Un-register
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clients, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters. Realm must exist before any query, views before listeners, and the
        // adapter before loading, because loadDataFromRealm fills the list only when the adapter
        // is not null.
        super.onViewCreated(view, savedInstanceState);
        /*********************************
         * INITIALIZE REALM CONFIG *
         *********************************/
        initializeRealm();
        /************************
         * INITIALIZE COMPONENTS *
         ************************/
        initializeComponents(view);
        /*************************
         * PERFORM FORMAT TASKS *
         *************************/
        afterInitialization();
        /**********************
         * LOAD CLIENTS LIST *
         **********************/
        loadRefreshData();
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

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
    * The Custom Methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*
    -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/

    /*
    * Initialize everything related to the realm configuration.
    * */
    private void initializeRealm() {
        // 1. Init the context
        Realm.init(getActivity());
        // Get a Realm instance for this thread
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    /*
    * Initialize XML components to Java objects.
    * */
    private void initializeComponents(View view) {
        etSearch = view.findViewById(R.id.etClientsSearch);
        noDataView = view.findViewById(R.id.llNoData);
        loading = view.findViewById(R.id.clientsLoading);
        rvClients = view.findViewById(R.id.rvClients);
    }

    /*
    * Format the required components to work properly.
    * */
    private void afterInitialization() {
        // Here is where we bind the TextWatcher listener
        implementTextWatcherToEditText();

        // Configure the RecyclerView for the Clients list
        implementAdapterToRecyclerView();
    }

    /*
    * Attach the TextWatcher listener to the search EditText.
    * */
    private void implementTextWatcherToEditText() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String keyword = String.valueOf(s);
                    // Search follows the same mode as loading. Empty text becomes null, which
                    // shows the whole list again.
                    if (ObtevikEngine.getSelectedDayOfWeek() == -1) {
                        if (keyword.equalsIgnoreCase("")) {
                            loadDataFromRealm(null);
                        } else {
                            loadDataFromRealm(keyword);
                        }
                    } else {
                        if (keyword.equalsIgnoreCase("")) {
                            performLocalSearch(null);
                        } else {
                            performLocalSearch(keyword);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /*
    * Indicate the RecyclerView needed configuration to work properly.
    * */
    private void implementAdapterToRecyclerView() {
        // Create stylable layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvClients.setLayoutManager(layoutManager);
        // Default item animator
        rvClients.setItemAnimator(new DefaultItemAnimator());
        // Add a Divider on each item of the RecyclerView
        rvClients.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Set RecyclerView optimization
        rvClients.setHasFixedSize(false);
        // Generate the adapter and apply it to the RecyclerView
        adapter = new ClientsAdapter(clientsList,
                true,
                ObtevikEngine.getSelectedDayOfWeek() != -1);
        rvClients.setAdapter(adapter);
    }

    /*
    * Load the data to the RecyclerView on app-start or on refresh action (swipe to refresh).
    * */
    private void loadRefreshData() {
        if (ObtevikEngine.getSelectedDayOfWeek() == -1) {
            // This returns the clients list from the local database
            loadDataFromRealm(null);
        } else {
            // Reset the FAB states
            EventBus.getDefault().post(new ShowFABEvent(0));
            // Perform the HTTP call to retrieve the updated data.
            loadDataFromServer(ObtevikEngine.getUser().getId(),
                    ObtevikEngine.getSelectedDayOfWeek());
        }
    }

    /*
    * LoadData the filled clients list.
    * */
    private void loadDataFromRealm(String keyword) {
        // Show loading animation
        loading.smoothToShow();
        final RealmResults<Client> tempClientList;
        // Get the list
        if (keyword == null) {
            // All clients, ordered by name.
            tempClientList = realm.where(Client.class).findAllSorted("name");
        } else {
            // "*" around the keyword matches it anywhere in any of the six fields, ignoring case.
            // For "ana" the pattern is "*ana*". A "*" or "?" typed by the user also acts as a
            // wildcard.
            tempClientList = realm.where(Client.class).like("name", "*" + keyword + "*", Case.INSENSITIVE).or().like("contactName", "*" + keyword + "*", Case.INSENSITIVE).or().like("mobilePhone", "*" + keyword + "*", Case.INSENSITIVE).or().like("address", "*" + keyword + "*", Case.INSENSITIVE).or().like("city", "*" + keyword + "*", Case.INSENSITIVE).or().like("nuis", "*" + keyword + "*", Case.INSENSITIVE).findAllSorted("name");
        }
        // Stop the refreshing animation
        EventBus.getDefault().post(new StopRefreshingEvent());
        // Now check the obtained list
        if (tempClientList != null
                && tempClientList.size() != 0
                && adapter != null) { // Fill the data on the adapter
            // First fill the list, at most 25 records
            int listSize = tempClientList.size();
            // Only the first 25 in name order are shown. For example, 40 matches show 25.
            if (listSize > 25)
                listSize = 25;
            if (clientsList == null)
                clientsList = new ArrayList<>();
            clientsList.clear();
            for (int i = 0; i < listSize; i++)
                clientsList.add(tempClientList.get(i));
            // Now we can pass the list to the method
            fillClientsList();
        } else // No data to display :(
            hideViews(2);
        // Hide loading :)
        loading.smoothToHide();
    }

    /*
    * Make the HTTP call to the API to obtain the CLIENTS daily plan list.
    * */
    private void loadDataFromServer(int userId, int weekDay) {
        // Check the internet connection before make the HTTP call
        if (ObtevikEngine.isNetworkAvailable(getActivity())) // Internet connection is available
        {
            // Show loading animation
            loading.smoothToShow();
            // Initialize the Retrofit object
            ApiModule apiModule = new ApiModule(ObtevikEngine.getBaseUrl(getContext()) + "/");
            // Call the required async method
            apiModule.provideBbdService().getDailyPlan(userId, weekDay).enqueue(new Callback<ArrayList<Client>>() {
                @Override
                public void onResponse(Call<ArrayList<Client>> call, Response<ArrayList<Client>> response) {
                    // The screen may have been left before the answer came.
                    if (!isAdded()) return;
                    // Success needs a 2xx status and a body. On failure the current list and views
                    // stay as they are, and only a snackbar is posted.
                    if (response.isSuccessful()
                            && response.body() != null) {
                        // The API call is OK
                        if (response.body().size() == 0) {
                            // There is no clients in the response, so a search finds none either
                            permanentClientsList.clear();
                            hideViews(2);
                        } else {
                            // First fill the list
                            if (clientsList == null)
                                clientsList = new ArrayList<>();
                            clientsList.clear();
                            clientsList.addAll(response.body());
                            if (permanentClientsList == null)
                                permanentClientsList = new ArrayList<>();
                            permanentClientsList.clear();
                            permanentClientsList.addAll(clientsList);
                            // Now we can pass the list to the method
                            fillClientsList();
                        }
                    } else // The API call is NOT OK.
                        EventBus.getDefault().post(new ShowSnackBarMessageEvent(getResources().getString(R.string.snackbar_api_request_failed), false));
                    loading.smoothToHide();
                }

                @Override
                public void onFailure(Call<ArrayList<Client>> call, Throwable t) {
                    if (!isAdded()) return;
                    // The API call is NOT OK.
                    EventBus.getDefault().post(new ShowSnackBarMessageEvent(getResources().getString(R.string.snackbar_api_request_failed), false));
                    loading.smoothToHide();
                }
            });
        } else // There is no internet connection
            EventBus.getDefault().post(new ShowSnackBarMessageEvent(getResources().getString(R.string.snackbar_no_internet_error_message), false));
    }

    /*
    * Performs the local search over the permanent clients list.
    * */
    private void performLocalSearch(String keyword) {
        // Show loading animation
        loading.smoothToShow();
        Pattern pattern;
        // Reset the current list.
        clientsList.clear();
        // Let's proceed to do the searching
        if (keyword == null) {
            clientsList.addAll(permanentClientsList);
        } else {
            // Keywords of 3 or more characters match anywhere. Shorter ones must start at a word
            // boundary. For example, "an" matches "Ana Lopez" but not "Juan", while "jua" matches
            // "Juan". Pattern.quote makes regex characters in the keyword literal.
            if (keyword.length() > 2)
                pattern = Pattern.compile(".*" + Pattern.quote(keyword.toLowerCase()) + ".*");
            else
                pattern = Pattern.compile(".*" + "\\b" + Pattern.quote(keyword.toLowerCase()) + ".*");
            // Let's proceed to do the searching
            for (Client client : permanentClientsList) {
                // Null fields become "", so they never match and never throw.
                String name = client.getName() != null ? client.getName() : "";
                String contactName = client.getContactName() != null ? client.getContactName() : "";
                String mobilePhone = client.getMobilePhone() != null ? client.getMobilePhone() : "";
                String address = client.getAddress() != null ? client.getAddress() : "";
                String city = client.getCity() != null ? client.getCity() : "";
                String nuis = client.getNuis() != null ? client.getNuis() : "";
                // Perform the search itself.
                if (pattern.matcher(name.toLowerCase()).find() ||
                        pattern.matcher(contactName.toLowerCase()).find() ||
                        pattern.matcher(mobilePhone.toLowerCase()).find() ||
                        pattern.matcher(address.toLowerCase()).find() ||
                        pattern.matcher(city.toLowerCase()).find() ||
                        pattern.matcher(nuis.toLowerCase()).find()) {
                    // If found match add it to the temp list.
                    clientsList.add(client);
                }
            }
        }
        // The loading animation is hidden here because fillClientsList, which would otherwise hide
        // it, is not reached.
        if (clientsList.size() == 0) {
            loading.smoothToHide();
            hideViews(2);
        } else
            fillClientsList();
    }

    /*
    * Set the values to the list and refresh the adapter.
    * */
    private void fillClientsList() {
        // Pass the clients list to the adapter
        adapter.setItemsList(clientsList);
        // Hide loading;
        loading.smoothToHide();
        hideViews(4); // 4->Show the clients list
    }

    /*
    * Depending on the view state, show/hide the proper component.
    * */
    private void hideViews(int viewState) {
        rvClients.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        if (viewState == 2) // 2->No data to display
            noDataView.setVisibility(View.VISIBLE);
        else if (viewState == 4) // 4->Show the clients list
            rvClients.setVisibility(View.VISIBLE);
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
    * Listeners and public custom methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-*
    -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent swipeToRefreshEvent) {
        // setText("") fires the TextWatcher, which reloads with no keyword before loadRefreshData
        // runs again.
        if (swipeToRefreshEvent != null) {
            // If there is a search going on, reset the search EditText.
            if (etSearch.getText().toString().length() != 0)
                etSearch.setText("");
            // Now we perform the corresponding load method.
            loadRefreshData();
            // Stop refreshing animation
            EventBus.getDefault().post(new StopRefreshingEvent());
        }
    }
}
