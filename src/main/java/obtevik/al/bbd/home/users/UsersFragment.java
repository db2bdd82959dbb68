/*
 * Lists the users stored in the local Realm database and filters them as the user types in the
 * search box. Realm is opened when the view is created and closed when the view is destroyed, so
 * every query runs between those two points. Each load (first display, each text change, each
 * SwipeToRefreshEvent) goes through loadDataFromRealm. That method copies the matching rows into
 * usersList, hands them to the adapter, and then switches between the list and the no-data view
 * through hideViews. The adapter also gets a map of sectors keyed by id, read once when the
 * adapter is built.
 */
package obtevik.al.bbd.home.users;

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
import obtevik.al.bbd.adapter.UsersAdapter;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.SetLastActivitySelectedUserOrClientEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsersFragment extends Fragment {

    //DATA MODELS.
    private Realm realm;

    //CLASSES.
    private UsersAdapter adapter;

    //WIDGETS.
    private EditText etSearch;
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;
    private RecyclerView rvUsers;

    //VARIABLEs.
    private ArrayList<User> usersList;

    public UsersFragment() {
        //REQUIRED EMPTY CONSTRUCTOR
    }

    public static UsersFragment newInstance() {

        return new UsersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(getContext(), new Crashlytics());
        // Clears any user selected earlier in the shared engine each time this fragment is
        // created, and posts an event with all three values set to 0.
        ObtevikEngine.setSelectedUser(null);
        EventBus.getDefault().post(new SetLastActivitySelectedUserOrClientEvent(0, 0, 0));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the tag "agents_ft" and the agents menu title are posted again
        // whenever the user comes back to this screen.
        EventBus.getDefault().post(new SetFragmentTagEvent("agents_ft", getResources().getString(R.string.menu_item_agents), 0));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The SwipeToRefreshEvent handler only receives events between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: the adapter built in afterInitialization must exist before
        // loadDataFromRealm, which only fills the list when adapter is non-null.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initializeRealm in onViewCreated; any query after this point, such as a late
        // text change, would need a new instance.
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initializeRealm() {

        // Realm.init must run before getInstance; the configuration comes from the shared engine.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {

        etSearch = view.findViewById(R.id.etUsersSearch);
        noDataView = view.findViewById(R.id.llNoData);
        loading = view.findViewById(R.id.usersLoading);
        rvUsers = view.findViewById(R.id.rvUsers);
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
                    String searchValue = String.valueOf(s);
                    // An empty box passes null, which loads every user instead of running a
                    // pattern match.
                    if (searchValue.equalsIgnoreCase("")) {
                        loadDataFromRealm(null);
                    } else {
                        loadDataFromRealm(searchValue);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void implementAdapterToRecyclerView() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        rvUsers.setLayoutManager(linearLayoutManager);
        rvUsers.setItemAnimator(new DefaultItemAnimator());
        rvUsers.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvUsers.setHasFixedSize(false);
        // usersList is still unset here; the rows reach the adapter later through setItemsList.
        adapter = new UsersAdapter(usersList, loadSectorsHashMap(), false);
        rvUsers.setAdapter(adapter);
    }

    private HashMap<Integer, Sector> loadSectorsHashMap() {

        HashMap<Integer, Sector> sectorHashMap = new HashMap<>();

        RealmResults<Sector> sectorRealmResults = realm.where(Sector.class).findAll();
        for (Sector sector : sectorRealmResults) {
            // Keyed by sector id; if two sectors share an id, the one read later replaces the
            // earlier one.
            sectorHashMap.put(
                    sector.getId(),
                    sector
            );
        }

        return sectorHashMap;
    }

    private void loadDataFromRealm(String searchValue) {

        loading.smoothToShow();

        // A new list on each load, so the adapter never gets rows from an earlier search mixed in.
        usersList = new ArrayList<>();
        RealmResults<User> u;
        if (searchValue == null) {
            u = realm.where(User.class)
                    .findAllSorted("firstName");
        } else {
            // Matches the text anywhere in first name, last name or plate number, ignoring case,
            // and sorts by first name. For example, typing "an" builds the pattern "*an*", which
            // matches both "Dan" and "Anna".
            u = realm.where(User.class)
                    .like("firstName", "*" + searchValue + "*", Case.INSENSITIVE)
                    .or()
                    .like("lastName", "*" + searchValue + "*", Case.INSENSITIVE)
                    .or()
                    .like("plateNumber", "*" + searchValue + "*", Case.INSENSITIVE)
                    .findAllSorted("firstName");
        }
        if (u != null) {
            // copyFromRealm makes unmanaged copies, so the list can still be read after this Realm
            // instance is closed.
            usersList.addAll(realm.copyFromRealm(u));
        }

        // Posted after every load, including the first one and each search keystroke, not only
        // after a swipe refresh.
        EventBus.getDefault().post(new StopRefreshingEvent());

        // An empty result, or a missing adapter, shows the no-data view (code 2). Otherwise
        // fillUsersList shows the list (code 4).
        if (usersList != null && usersList.size() != 0 && adapter != null) {
            fillUsersList();
        } else {
            int proccessCode = 2;
            hideViews(proccessCode);
        }

        loading.smoothToHide();
    }

    private void fillUsersList() {

        adapter.setItemsList(usersList);

        loading.smoothToHide();

        int proccessCode = 4;
        hideViews(proccessCode);
    }

    private void hideViews(int proccessCode) {

        // Both views are hidden first, so any code other than 2 or 4 leaves both hidden.
        noDataView.setVisibility(View.GONE);
        rvUsers.setVisibility(View.GONE);

        switch (proccessCode) {
            case 2:
                noDataView.setVisibility(View.VISIBLE);
                break;
            case 4:
                rvUsers.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {

        if (event != null) {
            // A refresh always reloads the full list sorted by first name, whatever text is in the
            // search box.
            loadDataFromRealm(null);
        }
    }
}
