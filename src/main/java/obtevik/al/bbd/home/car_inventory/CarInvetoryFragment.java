/*
 * Shows the locally stored inventory items in a list, filtered by name as the user types, and
 * opens a dialog with an item's amounts when a ShowInventoryItemInfoEvent arrives. onViewCreated
 * opens a Realm instance, binds the views, wires the search watcher and adapter, then loads every
 * item; the Realm stays open until onDestroyView closes it. Each load queries Realm, copies the
 * results into the list instance the adapter was built with, and posts StopRefreshingEvent.
 * EventBus events reach this fragment only between onStart and onStop, and the fragment announces
 * its tag and title on each resume.
 */
package obtevik.al.bbd.home.car_inventory;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.InventoryItemsAdapter;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowInventoryItemInfoEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.app.CustomInventoryItem;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CarInvetoryFragment extends Fragment {
    /**
     * Opened in initializeRealm and closed in onDestroyView; every query and copyFromRealm call
     * needs it open, so loads may only run while the view exists.
     */
    private Realm realm;

    private EditText etSearch;
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;
    private RecyclerView rvInventoryItems;

    private InventoryItemsAdapter adapter;
    /**
     * The same instance is given to the adapter at construction and again in setItemsList;
     * loadDataFromRealm clears and refills it in place rather than replacing it.
     */
    private ArrayList<CustomInventoryItem> customInventoryItemsList = new ArrayList<>();

    public static CarInvetoryFragment newInstance() {
        CarInvetoryFragment fragment = new CarInvetoryFragment();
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
        // Posted on every resume, not just the first, so the SetFragmentTagEvent subscriber hears
        // about this fragment each time it returns to the foreground.
        EventBus.getDefault().post(new SetFragmentTagEvent("car_inventory_ft", getResources().getString(R.string.menu_item_inventory), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the calls paired; EventBus rejects a
        // second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_invetory, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the Realm must exist before any query, the views must be bound before the
        // watcher and adapter are attached, and the adapter must exist before loadDataFromRealm
        // reaches fillInventoryItemsList, which calls adapter.setItemsList.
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
        // Closes the instance opened in onViewCreated; a recreated view opens a fresh one.
        realm.close();
    }

    /**========================================================= Custom methods === */
    private void initializeRealm() {
        // Realm.init must run before getInstance; the configuration comes from ObtevikEngine.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        etSearch = (EditText) view.findViewById(R.id.etCarInventorySearch);
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.carInventoryLoading);
        rvInventoryItems = (RecyclerView) view.findViewById(R.id.rvInventoryItems);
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

                    // A cleared field maps to a null key, which takes the unfiltered findAll path.
                    // Any exception thrown during the query is printed, and the list keeps its
                    // previous contents.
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
        rvInventoryItems.setLayoutManager(mLayoutManager);
        rvInventoryItems.setItemAnimator(new DefaultItemAnimator());
        rvInventoryItems.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvInventoryItems.setHasFixedSize(false);
        // The adapter holds the shared list, which is still empty at this point because the first
        // load runs after setup.
        adapter = new InventoryItemsAdapter(customInventoryItemsList);
        rvInventoryItems.setAdapter(adapter);
    }

    private void fillInventoryItemsList() {
        // Code 4 hides the no-data view and shows the RecyclerView.
        adapter.setItemsList(customInventoryItemsList);
        loading.smoothToHide();
        hideViews(4);
    }

    /**
     * Both views are hidden first, so exactly one is visible for codes 2 and 4, and neither is
     * visible for any other value.
     */
    private void hideViews(int viewHideCode) {
        rvInventoryItems.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        // 2 => noData view (if data are not loaded correctly or not found at all).
        // 4 => adapter view (if data are loaded correctly).
        if (viewHideCode == 2) {
            noDataView.setVisibility(View.VISIBLE);
        } else if (viewHideCode == 4) {
            rvInventoryItems.setVisibility(View.VISIBLE);
        }
    }

    private void loadDataFromRealm(String key) {
        loading.smoothToShow();

        // If key is null => return all.
        RealmResults<CustomInventoryItem> customInventoryItems = null;
        if (key == null) {
            customInventoryItems = realm.where(CustomInventoryItem.class).findAll();
        } else {
            // The key is wrapped in wildcards, so "ford" becomes "*ford*" and matches names
            // containing it in any case, such as "Old Ford Parts". A "*" or "?" typed by the user
            // also acts as a Realm wildcard.
            customInventoryItems = realm.where(CustomInventoryItem.class).like("name", "*" + key + "*", Case.INSENSITIVE).findAll();
        }

        // Stop refreshing.
        EventBus.getDefault().post(new StopRefreshingEvent());

        if (customInventoryItems != null) {
            customInventoryItemsList.clear();
            // copyFromRealm yields unmanaged copies, so the adapter's items do not change with
            // later writes to the database. clear runs first so that results from the previous
            // query do not remain.
            customInventoryItemsList.addAll(realm.copyFromRealm(customInventoryItems));
            fillInventoryItemsList();
        }
    }

    /**================================================================= Events === */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        // A swipe refresh ignores any text in the search field and reloads all items.
        if (event != null) {
            loadDataFromRealm(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowInventoryItemInfoEvent event) {
        // The dialog opens only when both the event and its item are non-null; otherwise the event
        // is dropped.
        if (event != null && event.getCustomInventoryItem() != null) {
            showInventoryItemDetails(getContext(), event.getCustomInventoryItem());
        }
    }

    private void showInventoryItemDetails(Context context, CustomInventoryItem customInventoryItem) {
        // The true argument wraps the custom layout in a scroll view. The dialog title is the
        // item's name.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(customInventoryItem.getName())
                .customView(R.layout.inventory_item_info_dialog, true)
                .negativeText(R.string.dialog_negative_close_button)
                .build();

        View customView = dialog.getCustomView();
        if (customView != null) {
            try {
                CircleProgressView circleProgressView = (CircleProgressView) customView.findViewById(R.id.circleView);
                // Both amounts go through String.valueOf and Float.parseFloat. For example, an
                // initial amount of 200 and a sold amount of 50 draw the circle at 50 out of 200.
                // If parsing or a view lookup throws, the rest of the text views stay unfilled.
                circleProgressView.setMaxValue(Float.parseFloat(String.valueOf(customInventoryItem.getInitialAmount())));
                circleProgressView.setValue(Float.parseFloat(String.valueOf(customInventoryItem.getSoldAmount())));

                ((TextView) customView.findViewById(R.id.tvInventoryItemInfoInitialAmount)).setText(ObtevikEngine.formatAmount(customInventoryItem.getInitialAmount()));
                ((TextView) customView.findViewById(R.id.tvInventoryItemInfoSoldAmount)).setText(ObtevikEngine.formatAmount(customInventoryItem.getSoldAmount()));
                ((TextView) customView.findViewById(R.id.tvInventoryItemInfoActualAmount)).setText(ObtevikEngine.formatAmount(customInventoryItem.getActualAmount()));
            } catch (Exception ex) {
                // The failure is only logged, and the dialog is still shown afterwards.
                Log.i("bbd_log_tag", "CarInventoryFragment Exception: " + ex.toString());
            }
        }

        // Runs even when the custom view is missing or filling it failed, so the dialog may appear
        // with only its title and close button.
        dialog.show();
    }

}
