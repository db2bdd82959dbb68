/*
 * Lists locally stored cars sorted by plate, filtered by plate as the user types, and gives the
 * adapter a map of all users keyed by id. onViewCreated opens a Realm, binds the views, builds the
 * adapter, then loads every car; the Realm is closed in onDestroyView. Each load replaces carsList
 * with live query results, posts StopRefreshingEvent, and switches between the list and the
 * no-data view.
 */
package obtevik.al.bbd.home.cars;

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
import obtevik.al.bbd.adapter.CarsAdapter;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class CarsFragment extends Fragment {
    private Realm realm;

    private EditText etSearch;
    private RecyclerView rvCars;
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;

    private CarsAdapter adapter;
    /**
     * Holds live RealmResults tied to the open realm rather than copies. It is still null when the
     * adapter is constructed and is handed over through setItemsList on the first load.
     */
    private RealmResults<Car> carsList;

    public static CarsFragment newInstance() {
        CarsFragment fragment = new CarsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume so that the SetFragmentTagEvent subscriber sees this fragment's
        // tag and title each time it returns.
        EventBus.getDefault().post(new SetFragmentTagEvent("cars_ft", getResources().getString(R.string.menu_item_cars), 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cars, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The realm must be opened before the adapter setup, which queries users, and before the
        // first car load.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();

        // Runs after the adapter exists, because loadDataFromRealm shows the no-data view whenever
        // the adapter is null.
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
        // Closes the realm that carsList and the user objects come from.
        realm.close();
    }

    /**========================================================= Custom methods === */
    private void initializeRealm() {
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        etSearch = (EditText) view.findViewById(R.id.etCarsSearch);
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.carsLoading);
        rvCars = (RecyclerView) view.findViewById(R.id.rvCars);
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
            public void afterTextChanged(Editable ee) {
                try {
                    String text = String.valueOf(ee);

                    // A cleared field maps to a null key, which takes the unfiltered, plate-sorted
                    // path. Exceptions are printed, and the views stay as they were.
                    if (text.equalsIgnoreCase("")) {
                        loadDataFromRealm(null);
                    } else {
                        loadDataFromRealm(text);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void implementAdapterToRecyclerView() {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvCars.setLayoutManager(mLayoutManager);
        rvCars.setItemAnimator(new DefaultItemAnimator());
        rvCars.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvCars.setHasFixedSize(false);
        // The user map is built once during setup, so users stored later are not in it until the
        // view is recreated.
        adapter = new CarsAdapter(carsList, loadUsersHashMap());
        rvCars.setAdapter(adapter);
    }

    private void loadDataFromRealm(String key) {
        loading.smoothToShow();

        // If key is null => return all.
        if (key == null) {
            carsList = realm.where(Car.class).findAllSorted("plate");
        } else {
            // The key is wrapped in wildcards, so "ab" becomes "*ab*" and matches plates such as
            // "AB123" in any case. Results are sorted ascending by plate.
            carsList = realm.where(Car.class).like("plate", "*" + key + "*", Case.INSENSITIVE).findAllSorted("plate");
        }

        // Stop refreshing.
        EventBus.getDefault().post(new StopRefreshingEvent());

        // Code 2 shows the no-data view when the query is null or empty, or when the adapter has
        // not been built yet.
        if (carsList == null || carsList.size() == 0 || adapter == null) {
            hideViews(2);
        } else {
            fillCarsList();
        }

        // Hides the loader on both branches, including the no-data branch that does not go through
        // fillCarsList.
        loading.smoothToHide();
    }

    private void fillCarsList() {
        adapter.setItemsList(carsList);
        loading.smoothToHide();
        hideViews(4);
    }

    /**
     * Both views are hidden first, so codes 2 and 4 each leave exactly one visible, and any other
     * code leaves neither.
     */
    private void hideViews(int viewHideCode) {
        rvCars.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        // 2 => noData view (if data are not loaded correctly or not found at all).
        // 4 => adapter view (if data are loaded correctly).
        if (viewHideCode == 2) {
            noDataView.setVisibility(View.VISIBLE);
        } else if (viewHideCode == 4) {
            rvCars.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps each user id to its user. An empty user table gives an empty map, and a duplicated id
     * keeps the user iterated last.
     */
    private HashMap<Integer, User> loadUsersHashMap() {
        HashMap<Integer, User> usersHashMap = new HashMap<Integer, User>();

        RealmResults<User> users = realm.where(User.class).findAll();
        for (User user : users) {
            usersHashMap.put(user.getId(), user);
        }

        return usersHashMap;
    }

}
