/*
 * Lists every stored Note from the local Realm database in a RecyclerView and shows a dialog with
 * a note's full text. onViewCreated opens Realm, binds the views, sets up the list and then loads
 * the data synchronously. Detached copies of the rows go into a shared ArrayList that the adapter
 * also displays. While the fragment is started, it is registered on the EventBus: a
 * swipe-to-refresh event reloads the list, and an open-note event shows the details dialog.
 * Scrolling posts events that hide the floating button while the list moves and show it again when
 * scrolling stops.
 */
package obtevik.al.bbd.home.info;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.NotesAdapter;
import obtevik.al.bbd.data.event.OpenNoteDetailsEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotesFragment extends Fragment {


    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<Note> notesList = new ArrayList<>();
    private RecyclerView rvNotes;
    private Realm realm;
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;
    private NotesAdapter adapter;


    public NotesFragment() {
        // Required empty public constructor
    }


    public static NotesFragment newInstance() {
        return new NotesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this.getContext(), new Crashlytics());
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetFragmentTagEvent("notes_ft", this.getResources().getString(R.string.menu_item_notes), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the @Subscribe methods receive events only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notes, container, false);
        return rootView;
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
        // Closes the instance opened in onViewCreated. The displayed notes are unmanaged copies,
        // so they stay readable after the close.
        realm.close();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeRealm();
        initializeComponents(view);
        afterInitialization();
        // Must run last, because it uses the Realm and the views set up by the three calls before
        // it.
        loadDataFromRealm();

    }


    private void initializeRealm() {
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.notesLoading);
        rvNotes = (RecyclerView) view.findViewById(R.id.rvNotes);
    }


    private void afterInitialization() {

        // Set up recyclerView component
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvNotes.setLayoutManager(linearLayoutManager);
        rvNotes.setItemAnimator(new DefaultItemAnimator());
        rvNotes.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvNotes.setHasFixedSize(false);
        adapter = new NotesAdapter(notesList);
        rvNotes.setAdapter(adapter);
        rvNotes.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any nonzero vertical movement, up or down, posts the hide event, which can
                // happen many times during one scroll.
                if (dy > 0 || dy < 0) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, false));
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Shows the button again once scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, true));
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }


    private void fillNotesList() {
        // Passes the list that loadDataFromRealm has just refilled.
        adapter.setItemsList(notesList);
        loading.smoothToHide();

        hideViews(4);
    }


    // state 2 shows the no-data view, state 4 shows the list
    private void hideViews(int state) {
        // Both views are hidden first, so a state other than 2 or 4 leaves neither visible.
        rvNotes.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        switch (state) {
            case 2: {
                noDataView.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                rvNotes.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    private void loadDataFromRealm() {
        // The query below is synchronous, so the indicator is shown and then hidden within this
        // same call.
        loading.smoothToShow();
        RealmResults<Note> managedNotes = realm.where(Note.class).findAll();

        // Posted before the result is checked, so the refresh indicator stops whether or not notes
        // were found.
        EventBus.getDefault().post(new StopRefreshingEvent());

        if (managedNotes != null) {
            notesList.clear();
            // copyFromRealm detaches the rows, so the list does not change when the database does
            // and can be used without the Realm.
            notesList.addAll(realm.copyFromRealm(managedNotes));

            // An empty table shows the no-data view instead of the list.
            if (notesList.size() > 0) {
                fillNotesList();
            } else {
                hideViews(2);
            }

            loading.smoothToHide();
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        // Each refresh event repeats the full query and replaces the list contents.
        if (event != null) {
            loadDataFromRealm();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenNoteDetailsEvent event) {
        // Events without a note are ignored.
        if (event != null && event.getNote() != null) {
            showNoteDialog(event.getNote());
        }
    }

    private void showNoteDialog(Note note) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this.getContext())
                .title(R.string.note_dialog_title)
                .customView(R.layout.full_note_dialog, true)
                .positiveText(R.string.dialog_neutral_ok)
                .build();


        View dialogView = materialDialog.getCustomView();
        // getCustomView can return null, in which case the dialog is shown without filling in the
        // text fields.
        if (dialogView != null) {

            TextView title = (TextView) dialogView.findViewById(R.id.tvNoteTitleValue);
            // String.valueOf shows a null title as the text "null" rather than throwing.
            title.setText(String.valueOf(note.getTitle()));

            TextView description = (TextView) dialogView.findViewById(R.id.tvNoteDescriptionValue);
            description.setText(String.valueOf(note.getDescription()));
        }

        materialDialog.show();
    }
}
