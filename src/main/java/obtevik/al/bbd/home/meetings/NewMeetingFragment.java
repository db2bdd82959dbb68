/*
 * Lets the user create a meeting by picking a client from a searchable dialog, choosing a date and
 * entering notes, then saves it to Realm together with the device location. Location arrives
 * through EventBus events received between onStart and onStop. The save button checks the fields
 * and the location, builds the Meeting, and writes it in an async Realm transaction. That
 * transaction may also copy the location onto the client. On success the button animates to done,
 * a sync task is requested, and the meeting details screen is opened after a delay.
 */
package obtevik.al.bbd.home.meetings;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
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
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.ClientsAdapter;
import obtevik.al.bbd.data.event.ChooseClientEvent;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.GetUserLocationEvent;
import obtevik.al.bbd.data.event.OpenMeetingDetailsEvent;
import obtevik.al.bbd.data.event.RequestUserLocationEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.event.UpdateLocationOfClientEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.engine.Functions;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.engine.circularprogressbutton.OnAnimationEndListener;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * The click handler for the client row, date row and save button, and the EventBus subscriber for
 * location and client-choice events.
 */
public class NewMeetingFragment extends Fragment implements View.OnClickListener {
    private Realm realm;
    private Meeting newMeeting;
    private Client selectedClient = null;
    /**
     * Zero means no client has been chosen yet; areFieldsFilled relies on this to reject a save.
     */
    private int selectedClientId = 0;
    private String selectedClientUuid = "";
    private String selectedClientName = "";
    private DateTime today = new DateTime();
    /**
     * Starts as the same instance as today, which is safe because Joda DateTime is immutable and
     * later picks replace the reference instead of changing it.
     */
    private DateTime selectedDate = today;
    private LinearLayout selectClientBtn;
    private TextView tvClientValue;
    private LinearLayout selectDateBtn;
    private TextView tvDateValue;
    private EditText etNotes;
    private CircularProgressButton saveBtn;
    /**
     * Stays null until a location event arrives; a save is refused while it is null or has a zero
     * coordinate.
     */
    private LatLng userLocation = null;
    /**
     * Time of the last accepted save tap, in SystemClock.elapsedRealtime milliseconds, used to
     * debounce the save button.
     */
    private long mLastClickTime = 0;
    private MaterialDialog mMaterialDialog;
    private EditText etClientSearch;
    private RecyclerView rvClients;
    private ClientsAdapter clientAdapter;
    /**
     * Reused across searches and cleared each time, so the adapter always holds the same list
     * instance.
     */
    private ArrayList<Client> clientsList;

    public static NewMeetingFragment newInstance(){
        return new NewMeetingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises Crashlytics reporting through Fabric for this context each time the fragment
        // is created.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which fragment is showing and which toolbar title to use.
        EventBus.getDefault().post(new SetFragmentTagEvent("new_meeting_ft", getResources().getString(R.string.meeting_toolbar_new_meeting), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from start to stop, so location and client-choice events posted
        // while stopped are missed.
        EventBus.getDefault().register(this);
        // Get user location for saved location variable
        EventBus.getDefault().post(new RequestUserLocationEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the register in onStart, otherwise EventBus keeps a reference to a
        // stopped fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_meeting, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm is opened before the views are set up because the client dialog and the save path
        // both query it.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();

        // A client handed in through setSelectedClient before the view existed is shown now, once
        // tvClientValue can be written.
        if (this.selectedClient != null) {
            loadSelectedClientData(this.selectedClient.getId(), this.selectedClient.getUuid(), this.selectedClient.getName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onViewCreated, so each view lifetime gets its own Realm.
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llNewMeetingClientValue:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNotes.clearFocus();
                showChooseClientDialog();
                break;
            case R.id.llNewMeetingDateValue:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNotes.clearFocus();
                showDatePicker();
                break;
            case R.id.cpbNewMeetingSave:
                // Ignores a tap that comes less than 1000 ms after the last accepted one; taps at
                // 5000 and 5600 ms run the save only once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNotes.clearFocus();
                tryToCreateMeeting();
                break;
        }
    }

    /**
     * Only stores the client; it reaches the form fields when onViewCreated calls
     * loadSelectedClientData.
     */
    public void setSelectedClient(Client selectedClient) {
        this.selectedClient = selectedClient;
    }

    private void initializeRealm() {
        Realm.init(getContext());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        selectClientBtn = (LinearLayout) view.findViewById(R.id.llNewMeetingClientValue);
        tvClientValue = (TextView) view.findViewById(R.id.tvNewMeetingClientValue);
        selectDateBtn = (LinearLayout) view.findViewById(R.id.llNewMeetingDateValue);
        tvDateValue = (TextView) view.findViewById(R.id.tvNewMeetingDateValue);
        etNotes = (EditText) view.findViewById(R.id.etNewMeetingNotes);
        saveBtn = (CircularProgressButton) view.findViewById(R.id.cpbNewMeetingSave);
    }

    private void afterInitialization() {
        // The date label starts at today's date, matching the initial selectedDate.
        tvDateValue.setText(ObtevikEngine.getDateToString(getContext(), today, 1));

        selectDateBtn.setOnClickListener(this);
        selectClientBtn.setOnClickListener(this);
        prepareCPB();
    }

    /**
     * Sets the save button to indeterminate progress starting from the idle state (0) and attaches
     * the click handler.
     */
    private void prepareCPB() {
        saveBtn.setIndeterminateProgressMode(true);
        saveBtn.setProgress(0);
        saveBtn.setOnClickListener(this);
        // The layout listener removes itself on the first layout pass, choosing the removal method
        // by the platform version check.
        saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Functions.hasJellyBeanMR1()) {
                    saveBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    saveBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void showDatePicker() {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based and Joda months are 1-based, so a picked month of
                // 0 becomes January (1). The time of day is kept from now.
                DateTime dateTime = new DateTime().withYear(year).withMonthOfYear(month+1).withDayOfMonth(dayOfMonth);
                // Because the current time of day is kept, picking today ends up about now plus 15
                // seconds, which is not in the past and is accepted. Picking yesterday is in the
                // past, so it is rejected with a shake and a snackbar.
                if (dateTime.plusSeconds(15).isBeforeNow()) {
                    ObtevikEngine.playYoyo(tvDateValue);
                    EventBus.getDefault().post(new ShowSnackBarMessageEvent(String.valueOf(getResources().getString(R.string.snackbar_date_invalid)), false));
                } else {
                    selectedDate = dateTime;
                    tvDateValue.setText(ObtevikEngine.getDateToString(getContext(), selectedDate, 1));
                }
            }
        }, today.getYear(), today.getMonthOfYear()-1, today.getDayOfMonth()).show();
    }

    private void tryToCreateMeeting() {
        final String notes = etNotes.getText().toString();
        // areFieldsFilled runs first and shows its own error. isGPSEnabled is reached only when
        // the fields pass.
        if (areFieldsFilled(notes) && isGPSEnabled()) {
            saveBtn.setProgress(0);
            // Puts the button into its in-progress state while the transaction runs.
            saveBtn.setProgress(50);
            // The model is built on the UI thread using the fragment's Realm, before the async
            // transaction copies it in.
            fillMeetingModel(notes);

            realm.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm r) {
                            // Runs on Realm's background thread with its own instance r. The
                            // Meeting is copied in, or updates an existing row with the same
                            // primary key.
                            r.copyToRealmOrUpdate(newMeeting); // Save the new meeting

                            // A client without a location takes the user's current location
                            Client clientToUpdate = r.where(Client.class)
                                    .equalTo("uuid", selectedClientUuid)
                                    .equalTo("latitude", Double.parseDouble("0"))
                                    .equalTo("longitude", Double.parseDouble("0"))
                                    .findFirst();
                            // Only a client whose latitude and longitude are both exactly 0 is
                            // updated. Clearing the sync flag marks it as changed locally.
                            if (clientToUpdate != null) {
                                clientToUpdate.setLatitude(userLocation.latitude);
                                clientToUpdate.setLongitude(userLocation.longitude);
                                clientToUpdate.setSync(false);
                            }
                        }
                    },
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // Here the background task for sync can be started
                            EventBus.getDefault().post(new StartOneOffTaskEvent(2));

                            // The button turns to done after 750 ms, and details open after 1250
                            // ms, so the success state is visible before navigation.
                            callOnSuccessCPB();
                            openMeetingDetailsFragment(newMeeting);
                        }
                    },
                    new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable e) {
                            Log.i("bbd_log_tag", "NewMeetingFragment tryToCreateMeeting RealmOnError Exception: " + e.toString());
                            // Puts the button into its error state and re-enables it so the user
                            // can retry.
                            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_api_request_failed)));
                        }
                    }
            );
        }
    }

    private boolean areFieldsFilled(String notes) {
        // All three must hold: a chosen client id, a date, and non-empty notes. Every missing
        // field shakes, not just the first.
        if (selectedClientId != 0 && selectedDate != null && !notes.equalsIgnoreCase("")) {
            return true;
        } else {
            if (selectedClientId == 0) {
                ObtevikEngine.playYoyo(tvClientValue);
            }
            if (selectedDate == null) {
                ObtevikEngine.playYoyo(tvDateValue);
            }
            if (notes.equalsIgnoreCase("")) {
                ObtevikEngine.playYoyo(etNotes);
            }
            showErrorMessage(getResources().getString(R.string.snackbar_fill_all_fields));
            return false;
        }
    }

    private boolean isGPSEnabled() {
        // A missing location, or one with either coordinate exactly 0, counts as no GPS. A fresh
        // location request is posted so a later tap can succeed.
        if (userLocation == null || (userLocation.latitude == 0 || userLocation.longitude == 0)) {
            EventBus.getDefault().post(new RequestUserLocationEvent());
            showErrorMessage(getResources().getString(R.string.snackbar_no_gps_error_message));
            return false;
        }
        return true;
    }

    private void fillMeetingModel(String notes) {
        newMeeting = new Meeting();
        // The next id comes from the highest stored meeting id. With no meetings, max is null,
        // nextId is 0 and the id set is 1. With a max of 5, nextId is 6 and the id set is 7.
        Number currentIdNum = realm.where(Meeting.class).max("id");
        int nextId;
        if(currentIdNum == null) {
            nextId = 0;
        } else {
            nextId = currentIdNum.intValue() + 1;
        }
        newMeeting.setId(nextId+1);
        newMeeting.setUuid(ObtevikEngine.generateUUID());
        // The user id is set only when an engine user exists; otherwise the model's default
        // remains.
        if (ObtevikEngine.getUser() != null) {
            newMeeting.setUserId(ObtevikEngine.getUser().getId());
        }
        newMeeting.setClientId(selectedClientId);
        newMeeting.setClientUuid(selectedClientUuid);
        newMeeting.setClientName(selectedClientName);
        newMeeting.setDate(selectedDate.toDate());
        // Date and sortDate both get the chosen moment.
        newMeeting.setSortDate(selectedDate.toDate());
        newMeeting.setNotes(notes);
        newMeeting.setLatitude(userLocation.latitude);
        newMeeting.setLongitude(userLocation.longitude);
        // New meetings start with status 1, and its text is looked up through the engine.
        newMeeting.setStatusId(1);
        newMeeting.setStatus(ObtevikEngine.getStatusString(1));
    }

    private void showErrorMessage(String msg) {
        // Progress -1 is the button's error state. Re-enabling it allows another attempt.
        saveBtn.setProgress(-1);
        saveBtn.setEnabled(true);
        EventBus.getDefault().post(new ShowSnackBarMessageEvent(msg, false));
    }

    /**
     * Clears the button's animation once the success animation finishes.
     */
    private OnAnimationEndListener onAnimationEndListener = new OnAnimationEndListener() {
        @Override
        public void onAnimationEnd() {
            saveBtn.clearAnimation();
        }
    };

    private void callOnSuccessCPB() {
        // Waits 750 ms off the UI thread, then switches back to the UI thread to change the
        // button.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(750);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewMeetingFragment thread Exception: " + e.toString());
                } finally {
                    // The fragment may be detached during the wait; without this check
                    // getActivity() would be null. The finally block runs even if sleep is
                    // interrupted.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveBtn.setProgress(100);
                                saveBtn.setAnimationListener(onAnimationEndListener);
                                // Disabling the button after success prevents saving the same
                                // meeting twice.
                                saveBtn.setEnabled(false);
                            }
                        });
                    }
                }
            }
        };
        thread.start();
    }

    private void openMeetingDetailsFragment(final Meeting mMeeting) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Waits 1250 ms, then posts from this background thread; subscribers must
                    // choose their own delivery thread.
                    sleep(1250);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewMeetingFragment thread Exception: " + e.toString());
                } finally {
                    EventBus.getDefault().post(new OpenMeetingDetailsEvent(mMeeting));
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on the posting thread and only stores the location.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(GetUserLocationEvent event) {
        // Null events and null locations are ignored, so an earlier location stays in place.
        if (event != null && event.getUserLocation() != null) {
            this.userLocation = event.getUserLocation();
        }
    }

    private void showChooseClientDialog() {
        // autoDismiss(false) keeps the dialog open on button presses; it closes only when a client
        // is chosen.
        mMaterialDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.choose_client_dialog_title)
                .customView(R.layout.choose_client_dialog, true)
                .autoDismiss(false)
                .build();

        View view = mMaterialDialog.getCustomView();
        if (view != null) {
            etClientSearch = (EditText) view.findViewById(R.id.etClientsSearch);
            rvClients = (RecyclerView) view.findViewById(R.id.rvClients);
            implementTextWatcherToEditText();
            // The adapter must exist before loadClientDataFromRealm, which calls setItemsList on
            // it.
            implementAdapterToRecyclerView();
            // Null loads every client, sorted by name, subject to the 25-row cap.
            loadClientDataFromRealm(null);
        }

        mMaterialDialog.show();
    }

    private void implementTextWatcherToEditText() {
        etClientSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String searchText = String.valueOf(s);
                    // Clearing the search box reloads the full list instead of searching for an
                    // empty pattern.
                    if (searchText.equalsIgnoreCase("")) {
                        loadClientDataFromRealm(null);
                    } else {
                        loadClientDataFromRealm(searchText); // do the search
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void implementAdapterToRecyclerView() {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvClients.setLayoutManager(mLayoutManager);
        rvClients.setItemAnimator(new DefaultItemAnimator());
        rvClients.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvClients.setHasFixedSize(false);

        // On first use clientsList may still be null here; loadClientDataFromRealm then creates it
        // and hands it to the adapter.
        clientAdapter = new ClientsAdapter(clientsList, false, false);
        rvClients.setAdapter(clientAdapter);
    }

    private void loadClientDataFromRealm(String searchText) {
        RealmResults<Client> realmResults;
        if(searchText == null) {
            realmResults = realm.where(Client.class).findAllSorted("name");
        } else {
            // Matches clients whose name or nuis contains the text anywhere, ignoring case.
            // Searching "ab" finds a client named "Abc".
            realmResults = realm.where(Client.class)
                    .like("name", "*"+searchText+"*", Case.INSENSITIVE)
                    .or()
                    .like("nuis", "*"+searchText+"*", Case.INSENSITIVE)
                    .findAllSorted("name");
        }
        int len = realmResults.size();
        // Only the first 25 sorted matches are copied into the list; 40 matches show 25.
        if(len > 25) {
            len = 25; // show at most 25 results
        }

        if (clientsList == null) {
            clientsList = new ArrayList<>();
        }
        clientsList.clear();
        for (int i = 0; i < len; i++) {
            clientsList.add(realmResults.get(i));
        }
        clientAdapter.setItemsList(clientsList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChooseClientEvent event) {
        if (event != null && event.getClient() != null) {
            loadSelectedClientData(event.getClient().getId(), event.getClient().getUuid(), event.getClient().getName());
            mMaterialDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(UpdateLocationOfClientEvent event) {
        if (event != null) {
            // Unlike the handler above, this assigns the location even when it is null, which
            // makes isGPSEnabled fail until a new location arrives.
            this.userLocation = event.getLatLng();
        }
    }

    /**
     * Stores the client's id, uuid and name for fillMeetingModel and the location lookup, and
     * shows the name in the form.
     */
    private void loadSelectedClientData(int clientId, String clientUuid, String clientName) {
        this.selectedClientId = clientId;
        this.selectedClientUuid = clientUuid;
        this.selectedClientName = clientName;
        tvClientValue.setText(selectedClientName);
    }
}
