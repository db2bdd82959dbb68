/*
 * Displays one meeting that the caller passes in as an object through setMeeting. The local Realm
 * database is used to resolve the client's name and the products the offers refer to, and to
 * update the stored photos. onViewCreated binds the views and, if a meeting was set, fills the
 * text fields, an offer list and a horizontal photo list; each list is swapped for its empty text
 * when it has no rows. While started, the fragment listens on EventBus for photo-delete events,
 * which remove the photo from the stored meeting, if there is one, and from the list.
 */
package obtevik.al.bbd.home.meetings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.MeetingOfferAdapter;
import obtevik.al.bbd.adapter.PhotosAdapter;
import obtevik.al.bbd.data.event.DeleteCarPhotoEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.MeetingDetails;
import obtevik.al.bbd.data.models.api.Photos;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Shows the meeting handed in by setMeeting: client, date, notes, its offers and its photos.
 */
public class MeetingDetailsFragment extends Fragment {

    //DATA MODELS.
    private Meeting selectedMeeting = null;
    /**
     * Opened in onViewCreated and used both for the lookups and for the photo-delete write.
     */
    private Realm realm;

    //WIDGETS.
    private TextView tvClient, tvDate, tvNotes, tvNoOffers, tvNoPhotos;
    private RecyclerView rvOffers, rvPhotos;
    private PhotosAdapter photosAdapter;

    //VARIABLES.
    private ArrayList<Photos> photos;

    public MeetingDetailsFragment() {
        // Required empty public constructor
    }

    public static MeetingDetailsFragment newInstance() {
        return new MeetingDetailsFragment();
    }

    /**
     * The meeting to show; set before the fragment is opened.
     */
    public void setMeeting(Meeting meeting) {
        this.selectedMeeting = meeting;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetFragmentTagEvent("meeting_details_ft", getResources().getString(R.string.details2_meeting_title), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only from onStart to onStop, so photo-delete events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());

        tvClient = (TextView) view.findViewById(R.id.tvMeetingDetailsClient);
        tvDate = (TextView) view.findViewById(R.id.tvMeetingDetailsDate);
        tvNotes = (TextView) view.findViewById(R.id.tvMeetingDetailsNotes);
        rvOffers = (RecyclerView) view.findViewById(R.id.rvMeetingDetailsOffers);
        tvNoOffers = (TextView) view.findViewById(R.id.tvMeetingDetailsNoOffers);
        rvPhotos = (RecyclerView) view.findViewById(R.id.rvMeetingDetailsPhotos);
        tvNoPhotos = (TextView) view.findViewById(R.id.tvMeetingDetailsNoPhotos);

        // With no meeting set, the views keep their layout content and no adapters are created.
        if (selectedMeeting != null) {
            loadMeetingIntoView();
        }
    }

    private void loadMeetingIntoView() {
        Client client = realm.where(Client.class).equalTo("id", selectedMeeting.getClientId()).findFirst();
        // A client id with no stored client shows the not-specified label instead of a name.
        tvClient.setText(client != null ? client.getName() : getResources().getString(R.string.global_label_not_specified));
        DateTime date = new DateTime(selectedMeeting.getDate());
        // The date is shown as ObtevikEngine's date string, then a space, then its time string,
        // both taken from the same DateTime.
        tvDate.setText(ObtevikEngine.getDateToString(getContext(), date, 1) + " " + ObtevikEngine.getTimeFromDate(date));
        String notes = selectedMeeting.getNotes();
        // A null or exactly empty note shows global_empty_value, not the not-specified label; a
        // note made only of spaces is shown as it is.
        if (notes == null || notes.equals("")) notes = getResources().getString(R.string.global_empty_value);
        tvNotes.setText(notes);

        // A meeting saved on this device has no offers or photos yet (null lists).
        ArrayList<MeetingDetails> offers = new ArrayList<>();
        if (selectedMeeting.getDetails() != null) offers.addAll(selectedMeeting.getDetails());
        photos = new ArrayList<>();
        if (selectedMeeting.getPhotos() != null) photos.addAll(selectedMeeting.getPhotos());

        // Every stored Product goes into a map keyed by its id, built once here and given to the
        // offer adapter.
        HashMap<Integer, Product> productHashMap = new HashMap<>();
        for (Product product : realm.where(Product.class).findAll()) {
            productHashMap.put(product.getId(), product);
        }
        MeetingOfferAdapter offerAdapter = new MeetingOfferAdapter(offers);
        offerAdapter.setProductHashMap(productHashMap);
        rvOffers.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvOffers.setNestedScrollingEnabled(false);
        rvOffers.setAdapter(offerAdapter);
        showList(rvOffers, tvNoOffers, offers.isEmpty());

        rvPhotos.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        photosAdapter = new PhotosAdapter(photos);
        rvPhotos.setAdapter(photosAdapter);
        showList(rvPhotos, tvNoPhotos, photos.isEmpty());
    }

    private void showList(RecyclerView list, TextView emptyInfo, boolean isEmpty) {
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyInfo.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the photo off the meeting in Realm (one read from the server is not stored here), then
     * out of the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final DeleteCarPhotoEvent event) {
        if (event != null) {
            // The handler is delivered in ThreadMode.MAIN, the thread that opened this Realm.
            // Inside the transaction the meeting is found again by its id.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Meeting stored = realm.where(Meeting.class).equalTo("id", selectedMeeting.getId()).findFirst();
                    if (stored != null) ObtevikEngine.removePhoto(stored.getPhotos(), event.getPhotoId());
                }
            });
            // The Realm write finishes before the row at the event's position leaves the adapter.
            // showList then runs, so removing the last photo brings back the no-photos text.
            photosAdapter.remove(event.getPosition());
            showList(rvPhotos, tvNoPhotos, photos.isEmpty());
        }
    }
}
