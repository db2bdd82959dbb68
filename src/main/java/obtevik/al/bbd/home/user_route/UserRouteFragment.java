package obtevik.al.bbd.home.user_route;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.DaysOfWeekAdapter;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the days of the week as a vertical list inside a RecyclerView.
 */
public class UserRouteFragment extends Fragment {

    /* All general variables necessary for the class */
    private RecyclerView rvDaysOfWeek;
    /**
     * Created from daysOfWeekList, so that list has to be filled before the adapter is built.
     */
    private DaysOfWeekAdapter adapter;
    private ArrayList<String> daysOfWeekList;

    /* Returns the instance of the class */
    public static UserRouteFragment newInstance() {
        return new UserRouteFragment();
    }

    /* Default method for the class, method is always called */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create Fabric Instance
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_route, container, false);
    }

    /**
     * Posts the tag and title on every resume, so the toolbar is set again when the fragment comes
     * back into view.
     */
    @Override // Called every time fragment is opened and the method onCreate is called
    public void onResume() {
        super.onResume();

        // Set Toolbar Title
        EventBus.getDefault().post(
                new SetFragmentTagEvent("user_route_ft",
                        getResources().getString(R.string.menu_item_user_route),
                        0)
        );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeComponents(view);
        // Runs after the RecyclerView has been looked up; afterInitialization dereferences
        // rvDaysOfWeek.
        afterInitialization();
    }

    private void initializeComponents(View view) {
        // RecyclerView
        rvDaysOfWeek = (RecyclerView) view.findViewById(R.id.rvDaysOfWeek);
    }

    /**
     * Data is loaded first because the adapter takes the list at construction; reversed, it would
     * receive null.
     */
    private void afterInitialization() {
        // load data to be shown
        loadDaysOfWeek();

        // RecyclerView - implement adapter and set data to be shown
        implementAdapterToRecyclerView();
    }

    private void implementAdapterToRecyclerView() {
        // Change Layout Manger - List Style
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvDaysOfWeek.setLayoutManager(mLayoutManager);

        // Item Animation Style
        rvDaysOfWeek.setItemAnimator(new DefaultItemAnimator());

        // Line separator between rows
        rvDaysOfWeek.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Performance optimization for recyclerview
        rvDaysOfWeek.setHasFixedSize(false);

        // Implement Adapter
        adapter = new DaysOfWeekAdapter(daysOfWeekList);
        rvDaysOfWeek.setAdapter(adapter);
    }

    /**
     * The list is made anew each time the view is created (also when coming back to this screen),
     * so it always holds the seven days once.
     */
    private void loadDaysOfWeek() {
        daysOfWeekList = new ArrayList<>();

        // Seven labels in display order; the list position is the row position.
        daysOfWeekList.add("E Hënë");
        daysOfWeekList.add("E Martë");
        daysOfWeekList.add("E Mërkurë");
        daysOfWeekList.add("E Enjte");
        daysOfWeekList.add("E Premte");
        daysOfWeekList.add("E Shtunë");
        daysOfWeekList.add("E Dielë");
    }
}
