/*
 * Displays one repair that the caller passes in through setRepair. The local Realm database is
 * used to resolve its client and machine names and, when needed, the people who worked on it.
 * onViewCreated binds the views and, if a repair was set, fills the text fields and three lists
 * for spare parts, people and photos. Each list is hidden in favour of its empty text when it has
 * no rows. While started, the fragment listens on EventBus for photo-delete events, which remove
 * the photo from the stored repair, if any, and from the photo list.
 */
package obtevik.al.bbd.home.repairs;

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
import obtevik.al.bbd.adapter.PhotosAdapter;
import obtevik.al.bbd.adapter.SparePartsAdapter;
import obtevik.al.bbd.adapter.UsersHorizontalAdapter;
import obtevik.al.bbd.data.event.DeleteCarPhotoEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ExpressMachine;
import obtevik.al.bbd.data.models.api.Photos;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.RepairPart;
import obtevik.al.bbd.data.models.api.RepairUser;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the repair handed in by setRepair: client, machine, notes, status, its spare parts, the
 * people who worked on it and its photos.
 */
public class RepairDetailsFragment extends Fragment {

    //DATA MODELS.
    private Repair selectedRepair = null;
    /**
     * Opened in onViewCreated; it serves the name lookups, the people fallback and the
     * photo-delete write.
     */
    private Realm realm;

    //WIDGETS.
    private TextView tvClient, tvMachine, tvNotes, tvStatus, tvNoParts, tvNoPeople, tvNoPhotos;
    private RecyclerView rvParts, rvPeople, rvPhotos;
    private PhotosAdapter photosAdapter;

    //VARIABLES.
    private ArrayList<Photos> photos;

    public RepairDetailsFragment() {
        // Required empty public constructor
    }

    public static RepairDetailsFragment newInstance() {
        return new RepairDetailsFragment();
    }

    /**
     * The repair to show; set before the fragment is opened.
     */
    public void setRepair(Repair repair) {
        this.selectedRepair = repair;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetFragmentTagEvent("repair_details_ft", getResources().getString(R.string.details2_repair_title), 0));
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
        return inflater.inflate(R.layout.fragment_repair_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm.init must come before Realm.getInstance. The instance belongs to the main thread,
        // where the subscriber below also runs.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());

        tvClient = (TextView) view.findViewById(R.id.tvRepairDetailsClient);
        tvMachine = (TextView) view.findViewById(R.id.tvRepairDetailsMachine);
        tvNotes = (TextView) view.findViewById(R.id.tvRepairDetailsNotes);
        tvStatus = (TextView) view.findViewById(R.id.tvRepairDetailsStatus);
        rvParts = (RecyclerView) view.findViewById(R.id.rvRepairDetailsParts);
        tvNoParts = (TextView) view.findViewById(R.id.tvRepairDetailsNoParts);
        rvPeople = (RecyclerView) view.findViewById(R.id.rvRepairDetailsPeople);
        tvNoPeople = (TextView) view.findViewById(R.id.tvRepairDetailsNoPeople);
        rvPhotos = (RecyclerView) view.findViewById(R.id.rvRepairDetailsPhotos);
        tvNoPhotos = (TextView) view.findViewById(R.id.tvRepairDetailsNoPhotos);

        // With no repair set, the views keep their layout content and no adapters are created.
        if (selectedRepair != null) {
            loadRepairIntoView();
        }
    }

    private void loadRepairIntoView() {
        // Read once and reused for the client, machine and status fallbacks.
        String notSpecified = getResources().getString(R.string.global_label_not_specified);
        Client client = realm.where(Client.class).equalTo("id", selectedRepair.getClientId()).findFirst();
        // The machine is the ExpressMachine matched on the repair's express id. Either lookup can
        // miss, and a miss shows the not-specified label.
        ExpressMachine machine = realm.where(ExpressMachine.class).equalTo("id", selectedRepair.getExpressId()).findFirst();
        tvClient.setText(client != null ? client.getName() : notSpecified);
        tvMachine.setText(machine != null ? machine.getName() : notSpecified);
        String notes = selectedRepair.getNotes();
        // Notes fall back to global_empty_value, a different text from the not-specified label
        // used above; only null or exactly empty notes count.
        if (notes == null || notes.equals("")) notes = getResources().getString(R.string.global_empty_value);
        tvNotes.setText(notes);
        tvStatus.setText(selectedRepair.getStatus() != null ? selectedRepair.getStatus() : notSpecified);

        ArrayList<RepairPart> parts = new ArrayList<>();
        if (selectedRepair.getRepairParts() != null) parts.addAll(selectedRepair.getRepairParts());
        ArrayList<RepairUser> people = new ArrayList<>();
        if (selectedRepair.getUsers() != null) people.addAll(selectedRepair.getUsers());
        // NewRepairFragment stores the person of a repair saved on this device as a RepairUser row
        // with the repair's id, not in the repair's list.
        if (people.isEmpty()) people.addAll(realm.where(RepairUser.class).equalTo("repairId", selectedRepair.getId()).findAll());
        photos = new ArrayList<>();
        if (selectedRepair.getPhotos() != null) photos.addAll(selectedRepair.getPhotos());

        rvParts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvParts.setNestedScrollingEnabled(false);
        // The parts and people adapters are not kept, while photosAdapter is kept in a field
        // because the delete handler removes rows from it.
        rvParts.setAdapter(new SparePartsAdapter(parts));
        showList(rvParts, tvNoParts, parts.isEmpty());

        rvPeople.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rvPeople.setAdapter(new UsersHorizontalAdapter(people));
        showList(rvPeople, tvNoPeople, people.isEmpty());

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
     * Takes the photo off the repair in Realm (one read from the server is not stored here), then
     * out of the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final DeleteCarPhotoEvent event) {
        if (event != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Inside the write transaction the repair is looked up again by its id. When
                    // it is not stored, the photo leaves only the on-screen list.
                    Repair stored = realm.where(Repair.class).equalTo("id", selectedRepair.getId()).findFirst();
                    if (stored != null) ObtevikEngine.removePhoto(stored.getPhotos(), event.getPhotoId());
                }
            });
            photosAdapter.remove(event.getPosition());
            // Runs after the row is removed, so deleting the last photo hides the list and shows
            // the no-photos text.
            showList(rvPhotos, tvNoPhotos, photos.isEmpty());
        }
    }
}
