/*
 * Lists stored messages from the local Realm database and opens a dialog with one message's full
 * text on request. On view creation it opens a Realm instance, sets up the RecyclerView with an
 * adapter around messagesList, and copies every stored Message into that list; a
 * SwipeToRefreshEvent repeats the load. An OpenMessageDetailsEvent, received only between onStart
 * and onStop, shows a MaterialDialog with the message's title and description. hideViews decides
 * whether the list or the no-data view is visible.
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
import obtevik.al.bbd.adapter.MessagesAdapter;
import obtevik.al.bbd.data.event.OpenMessageDetailsEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Message;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessagesFragment extends Fragment {

    //App UI
    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;

    // Offline data
    private Realm realm;

    private RecyclerView rvMessages;
    private MessagesAdapter adapter;
    /**
     * The adapter is built around this list once. Reloads clear and refill the same list in place
     * before passing it to setItemsList.
     */
    private ArrayList<Message> messagesList = new ArrayList<>();

    public MessagesFragment() {
    }

    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started with the fragment's context.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on each resume so a subscriber learns the tag and the localized title of the
        // screen now shown.
        EventBus.getDefault().post(new SetFragmentTagEvent("messages_ft", getResources().getString(R.string.menu_item_messages), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits both @Subscribe handlers to the
        // started state; events posted while stopped are not delivered to this fragment.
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
        return inflater.inflate(R.layout.fragment_messages, container, false);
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
        // Releases the instance opened in onViewCreated. messagesList holds detached copies, so it
        // stays usable.
        realm.close();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm must be open and the adapter built before loadDataFromRealm queries and fills the
        // list.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();
        loadDataFromRealm();
    }

    private void initializeRealm() {
        Realm.init(getActivity());
        // Realm.init must precede getInstance; the shared configuration comes from ObtevikEngine.
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.messagesLoading);
        rvMessages = (RecyclerView) view.findViewById(R.id.rvMessages);
    }

    private void afterInitialization() {
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity());
        rvMessages.setLayoutManager(llManager);
        rvMessages.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL);
        rvMessages.addItemDecoration(dividerItemDecoration);
        rvMessages.setHasFixedSize(false);
        // Created once; later loads update it through setItemsList instead of replacing it.
        adapter = new MessagesAdapter(messagesList);
        rvMessages.setAdapter(adapter);
    }

    private void fillMessagesList() {
        adapter.setItemsList(messagesList);
        loading.smoothToHide();
        // Id 4 leaves the RecyclerView as the only visible view.
        hideViews(4);
    }

    /**
     * Both views are hidden first; 2 then shows the no-data view and 4 the list. Callers here pass
     * only those two values.
     */
    private void hideViews(int id) {
        rvMessages.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        switch (id) {
            case 2:
                noDataView.setVisibility(View.VISIBLE);
                break;
            case 4:
                rvMessages.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadDataFromRealm() {
        loading.smoothToShow();
        // No filter and no sort: every stored Message is returned in Realm's own order.
        RealmResults<Message> messages = realm.where(Message.class)
                .findAll();

        // Ends any swipe-refresh indicator a subscriber is showing, even before the result is
        // checked.
        EventBus.getDefault().post(new StopRefreshingEvent());
        if (messages != null) {
            messagesList.clear();
            // copyFromRealm makes unmanaged copies, so the list does not depend on the Realm
            // instance staying open.
            messagesList.addAll(realm.copyFromRealm(messages));
            // An empty result shows the no-data view instead of an empty list.
            if (messagesList.size() > 0) {
                fillMessagesList();
            } else {
                hideViews(2);
            }
            // Hides the loader on both branches; on the list branch fillMessagesList has already
            // hidden it.
            loading.smoothToHide();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent event) {
        if (event != null) {
            // A swipe refresh simply reruns the full local load.
            loadDataFromRealm();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenMessageDetailsEvent event) {
        if (event != null) {
            // An event without a message opens no dialog.
            if (event.getMessage() != null) {
                showMessageDialog(event.getMessage());
            }
        }
    }

    private void showMessageDialog(Message message) {
        // Passing true to customView wraps the custom layout in a scroll view, so a long
        // description can scroll inside the dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.message_dialog_title)
                .customView(R.layout.full_message_dialog, true)
                .positiveText(R.string.dialog_neutral_ok)
                .build();

        View fullMessageView = dialog.getCustomView();
        // The title and description are filled in only when the dialog returns its custom view;
        // either way the dialog is then shown.
        if (fullMessageView != null) {
            TextView tvFullMTitleValue = (TextView) fullMessageView.findViewById(R.id.tvMessageTitleValue);
            tvFullMTitleValue.setText(String.valueOf(message.getTitle()));
            TextView tvFullMDescriptionValue = (TextView) fullMessageView.findViewById(R.id.tvMessageDescriptionValue);
            tvFullMDescriptionValue.setText(String.valueOf(message.getDescription()));
        }
        dialog.show();
    }
}
