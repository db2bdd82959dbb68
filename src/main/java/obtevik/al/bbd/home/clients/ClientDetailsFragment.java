/*
 * Displays one client read from the local Realm database and turns each tapped action into a new
 * screen. onViewCreated opens Realm, looks the client up by ObtevikEngine's selected id, keeps a
 * detached copy in selectedClient and writes its fields into the text views. onClick builds the
 * screen for the tapped view and hands it the client, its ids or the current user's id. It then
 * posts the screen in an OpenNewFragmentEvent, so whoever receives that event performs the
 * navigation. The lookup runs once per created view, so a change to the selected id takes effect
 * only when the view is built again.
 */
package obtevik.al.bbd.home.clients;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.marketing.MarketingFragment;
import obtevik.al.bbd.home.meetings.MeetingsFragment;
import obtevik.al.bbd.home.meetings.NewMeetingFragment;
import obtevik.al.bbd.home.repairs.NewRepairFragment;
import obtevik.al.bbd.home.repairs.RepairsFragment;
import obtevik.al.bbd.home.sales.InvoicesFragment;
import obtevik.al.bbd.home.sales.NewInvoiceFragment;
import obtevik.al.bbd.home.users.GoogleMapFragment;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the client whose id ObtevikEngine.getSelectedClientId() holds, read from the local Realm,
 * with the screens that start from one client. All navigation goes through OpenNewFragmentEvent.
 */
public class ClientDetailsFragment extends Fragment implements View.OnClickListener {

    //DATA MODELS.
    private Realm realm;
    /**
     * Stays null when no client matches the selected id; every onClick case reads it.
     */
    private Client selectedClient = null;

    //WIDGETS.
    private TextView tvName, tvContactName, tvOwner, tvAddress, tvCity, tvZone, tvNuis, tvMobile, tvEmail, tvWebsite, tvCafeNote;

    public static ClientDetailsFragment newInstance() {
        return new ClientDetailsFragment();
    }

    public ClientDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the tag and title are sent again when the user comes back
        // from a screen opened here.
        EventBus.getDefault().post(new SetFragmentTagEvent("client_details_ft", getResources().getString(R.string.details1_toolbar_client_details), 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Realm.init has to run before Realm.getInstance, and initializeComponents has to run
        // before the client is written into the views it binds.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        initializeComponents(view);

        Client client = realm.where(Client.class).equalTo("id", ObtevikEngine.getSelectedClientId()).findFirst();
        if (client != null) {
            // A copy, so the screens opened from here hold a plain object.
            selectedClient = realm.copyFromRealm(client);
            // loadClientDataIntoView reads only selectedClient, so it must follow the copy.
            loadClientDataIntoView();
        } else {
            // Without a client the actions have nothing to start from.
            view.findViewById(R.id.llClientDetailsActions).setVisibility(View.GONE);
        }
    }

    private void initializeComponents(View view) {
        tvName = (TextView) view.findViewById(R.id.tvClientDetailsName);
        tvContactName = (TextView) view.findViewById(R.id.tvClientDetailsContactName);
        tvOwner = (TextView) view.findViewById(R.id.tvClientDetailsOwner);
        tvAddress = (TextView) view.findViewById(R.id.tvClientDetailsAddress);
        tvCity = (TextView) view.findViewById(R.id.tvClientDetailsCity);
        tvZone = (TextView) view.findViewById(R.id.tvClientDetailsZone);
        tvNuis = (TextView) view.findViewById(R.id.tvClientDetailsNuis);
        tvMobile = (TextView) view.findViewById(R.id.tvClientDetailsMobile);
        tvEmail = (TextView) view.findViewById(R.id.tvClientDetailsEmail);
        tvWebsite = (TextView) view.findViewById(R.id.tvClientDetailsWebsite);
        tvCafeNote = (TextView) view.findViewById(R.id.tvClientDetailsCafeNote);

        // Nine action views all route to onClick. A new action needs both an id here and a case in
        // onClick's switch, or its taps never arrive or are ignored.
        int[] actions = {R.id.tvClientDetailsNewInvoice, R.id.tvClientDetailsNewMeeting, R.id.tvClientDetailsNewRepair,
                R.id.tvClientDetailsInvoices, R.id.tvClientDetailsMeetings, R.id.tvClientDetailsRepairs,
                R.id.tvClientDetailsMarketing, R.id.tvClientDetailsWatchOnMap, R.id.tvClientDetailsEdit};
        for (int action : actions) {
            view.findViewById(action).setOnClickListener(this);
        }
    }

    private void loadClientDataIntoView() {
        // The name is set without valueOf, so a missing name never shows the not-specified label,
        // unlike every other field below.
        tvName.setText(selectedClient.getName());
        tvContactName.setText(valueOf(selectedClient.getContactName()));
        tvOwner.setText(valueOf(selectedClient.getOwner()));
        tvAddress.setText(valueOf(selectedClient.getAddress()));
        tvCity.setText(valueOf(selectedClient.getCity()));
        tvZone.setText(valueOf(selectedClient.getZone()));
        tvNuis.setText(valueOf(selectedClient.getNuis()));
        tvMobile.setText(valueOf(selectedClient.getMobilePhone()));
        tvEmail.setText(valueOf(selectedClient.getEmail()));
        tvWebsite.setText(valueOf(selectedClient.getWebsite()));
        tvCafeNote.setText(valueOf(selectedClient.getCafeNote()));
    }

    // A missing or empty field shows the global_label_not_specified text.
    private String valueOf(String value) {
        // Because of trim(), a value made only of spaces counts as empty too: "  " shows the
        // label, while " a " is returned untouched with its spaces.
        if (value == null || value.trim().isEmpty()) return getResources().getString(R.string.global_label_not_specified);
        return value;
    }

    /**
     * Each screen is handed this client before it is opened, as its setters ask.
     */
    @Override
    public void onClick(View v) {
        Fragment fragment = null;
        // An id with no case leaves fragment null, so nothing is posted.
        switch (v.getId()) {
            case R.id.tvClientDetailsNewInvoice:
                NewInvoiceFragment newInvoiceFragment = NewInvoiceFragment.newInstance();
                newInvoiceFragment.setSelectedClient(selectedClient);
                fragment = newInvoiceFragment;
                break;
            case R.id.tvClientDetailsNewMeeting:
                NewMeetingFragment newMeetingFragment = NewMeetingFragment.newInstance();
                newMeetingFragment.setSelectedClient(selectedClient);
                fragment = newMeetingFragment;
                break;
            case R.id.tvClientDetailsNewRepair:
                NewRepairFragment newRepairFragment = NewRepairFragment.newInstance();
                newRepairFragment.setSelectedClient(selectedClient);
                fragment = newRepairFragment;
                break;
            case R.id.tvClientDetailsInvoices:
                InvoicesFragment invoicesFragment = InvoicesFragment.newInstance();
                // Unlike the three new-item screens, which get the whole client, the list screens
                // get only its local id and its online id.
                invoicesFragment.setClientId(selectedClient.getId(), selectedClient.getIdOnline());
                fragment = invoicesFragment;
                break;
            case R.id.tvClientDetailsMeetings:
                MeetingsFragment meetingsFragment = MeetingsFragment.newInstance();
                meetingsFragment.setClientId(selectedClient.getId(), selectedClient.getIdOnline());
                fragment = meetingsFragment;
                break;
            case R.id.tvClientDetailsRepairs:
                RepairsFragment repairsFragment = RepairsFragment.newInstance();
                repairsFragment.setClientId(selectedClient.getId(), selectedClient.getIdOnline());
                fragment = repairsFragment;
                break;
            case R.id.tvClientDetailsMarketing:
                // setClientUuid needs an attached fragment (it opens Realm with its context), and the
                // list loads as soon as its view exists, so the online id it would look up is given
                // here. The server lists marketing invoices by user, as the menu opens them.
                MarketingFragment marketingFragment = MarketingFragment.newInstance();
                // The user id comes from the user ObtevikEngine holds, not from the client.
                marketingFragment.setUserId(ObtevikEngine.getUser().getId());
                marketingFragment.setClientId(selectedClient.getIdOnline());
                fragment = marketingFragment;
                break;
            case R.id.tvClientDetailsWatchOnMap:
                // The map asks the server for the client's place, by its online id.
                GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance();
                googleMapFragment.setShowClients(true);
                googleMapFragment.setClientId(selectedClient.getIdOnline());
                fragment = googleMapFragment;
                break;
            case R.id.tvClientDetailsEdit:
                // The edit screen is handed no client object. Instead, the selection in
                // ObtevikEngine is set to this client's id, and the screen is opened with
                // setIsUpdate(true).
                ObtevikEngine.setSelectedClientId(selectedClient.getId());
                NewClientFragment newClientFragment = NewClientFragment.newInstance();
                newClientFragment.setIsUpdate(true);
                fragment = newClientFragment;
                break;
        }
        if (fragment != null) {
            // Posted once after the switch, so each branch only builds and configures its
            // fragment.
            EventBus.getDefault().post(new OpenNewFragmentEvent(fragment));
        }
    }
}
