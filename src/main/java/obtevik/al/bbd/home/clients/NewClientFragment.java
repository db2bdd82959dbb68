/*
 * A form screen that creates a new client or edits an existing one, kept in the local Realm
 * database. When the view is created it opens Realm, binds the widgets and fills three spinners
 * from Realm: business type, industry type filtered by the chosen business type, and city. In
 * update mode it also loads the selected client and preselects its values. A street is picked in a
 * searchable dialog limited to the chosen city. On save, a 10-character NUIS may first be checked
 * against the server, then the form is validated and written in an async Realm transaction.
 * Results reach the host activity only through EventBus events posted while the fragment is
 * registered, between onStart and onStop.
 */
package obtevik.al.bbd.home.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaredrummler.materialspinner.MaterialSpinner;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.StreetsAdapter;
import obtevik.al.bbd.data.event.ChooseStreetEvent;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.GetUserLocationEvent;
import obtevik.al.bbd.data.event.OpenClientDetailsEvent;
import obtevik.al.bbd.data.event.RequestUserLocationEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.models.api.BusinessType;
import obtevik.al.bbd.data.models.api.City;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ClientResponse;
import obtevik.al.bbd.data.models.api.IndustryType;
import obtevik.al.bbd.data.models.api.Street;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.Functions;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.engine.circularprogressbutton.OnAnimationEndListener;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One click listener serves both the street row and the save button; onClick tells them apart by
 * view id.
 */
public class NewClientFragment extends Fragment implements View.OnClickListener {

    /**
     * Main-thread Realm instance used for every query in this screen; the async save transaction
     * gets its own background Realm.
     */
    private Realm realm;

    /**
     * Rebuilt each time the street row is tapped and dismissed only by the ChooseStreetEvent
     * handler.
     */
    private MaterialDialog mMaterialDialog;
    private EditText etStreetSearch;
    private RecyclerView rvStreets;
    private StreetsAdapter streetAdapter;
    /**
     * Street query results shown in the dialog, replaced on every search keystroke.
     */
    private RealmResults<Street> streetsList;

    private EditText etName, etOwner, etContactName, etCafeNote, etMobile, etZone, etNuis, etEmail, etWebsite;
    private MaterialSpinner sBusinessType, sIndustryType, sCity;
    private LinearLayout streetBtn;
    private TextView tvStreet;
    private CircularProgressButton saveBtn;
    /**
     * Index 0 is a placeholder entry, so a spinner position can be used directly as an index into
     * this list.
     */
    private ArrayList<BusinessType> businessTypes = new ArrayList<>();
    private ArrayList<IndustryType> industryTypes = new ArrayList<>();
    /**
     * Null while the placeholder is selected; saving is refused until a real type is chosen.
     */
    private BusinessType selectedBusinessType = null;
    private IndustryType selectedIndustryType = null;
    /**
     * Spinner position of the client's industry type, set only in update mode while the industry
     * list is built.
     */
    private int industryTypePosition = 0;
    /**
     * The client's business type position in the business type spinner, counting the placeholder.
     */
    private int businessTypePosition = 0;
    /**
     * Name of the chosen city, or empty when the placeholder is selected; empty fails validation.
     */
    private String city = "";
    /**
     * Last location received through GetUserLocationEvent; while it is null, saving stops with a
     * GPS error.
     */
    private LatLng userLocation = null;
    /**
     * Must be set through setIsUpdate before the view is created; it is set back to false when the
     * selected client cannot be found.
     */
    private boolean isUpdate = false;
    /**
     * In update mode a detached copy of the stored client; in create mode a fresh object built by
     * fillClientModel just before saving.
     */
    private Client newClient;
    /**
     * Id of the client being edited, used to find the stored row inside the save transaction.
     */
    private int clientId = 0;
    /**
     * City spinner position, with 0 meaning the placeholder. The cities list has no placeholder,
     * so the matching City is cities.get(selectedCity - 1); position 3 maps to cities.get(2).
     */
    private int selectedCity = 0;
    private ArrayList<City> cities = new ArrayList<>();
    /**
     * 0 means no street is chosen; it is cleared when the city changes and each time the street
     * dialog opens.
     */
    private int selectedStreetId = 0;
    /**
     * Time of the last accepted save click in elapsedRealtime milliseconds, used to drop repeated
     * taps.
     */
    private long mLastClickTime = 0;

    /**
     * Reason text set by validateNuis and shown in the snackbar when NUIS validation fails.
     */
    private String nuisErrorMsg = "";

    public NewClientFragment() {
        super();
    }

    /**
     * Takes no arguments; update mode is switched on afterwards through setIsUpdate.
     */
    public static NewClientFragment newInstance() {
        NewClientFragment fragment = new NewClientFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts Crashlytics reporting through Fabric each time the fragment is created.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();

        //Set Tag to Home Activity
        if (isUpdate && newClient!=null) {
            // The toolbar title depends on whether an existing client was actually loaded, not
            // just on the update flag.
            EventBus.getDefault().post(new SetFragmentTagEvent("new_client_ft"
                    , getResources().getString(R.string.client_toolbar_update_client), 0));
        } else {
            EventBus.getDefault().post(new SetFragmentTagEvent("new_client_ft"
                    , getResources().getString(R.string.client_toolbar_new_client), 0));
        }

        // Users without the admin, manager or finance role see a notice dialog; the screen stays
        // open, and tryToCreateClient checks the same roles again before saving.
        if (!ObtevikEngine.isAdmin() && !ObtevikEngine.isManager() && !ObtevikEngine.isFinance()) {
            showNotAllowedMessage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration happens first so the GetUserLocationEvent sent in reply to the location
        // request can be received.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new RequestUserLocationEvent());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Events posted while the fragment is stopped, such as a location update, are not
        // received.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: afterInitialization queries Realm and fills the widgets, so both must
        // exist before it runs.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();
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
            // Tapping the address row closes the keyboard and opens the street picker.
            case R.id.llClientAddress:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                clearFocuses();

                showChooseStreetDialog();
                break;
            case R.id.cpbNewClientSave:
                // To prevent double click on Save client, we'll check SystemClock...
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }

                // Prepare the data ready for saving...
                EventBus.getDefault().post(new CloseKeyboardEvent());
                clearFocuses();

                // Trimmed so surrounding spaces do not change the 10-character length test.
                String nuis = etNuis.getText().toString().trim();

                // Only a 10-character NUIS with network access goes through the server check,
                // whose task ends by calling tryToCreateClient or showing an error. Any other
                // input is validated locally only.
                if (ObtevikEngine.isNetworkAvailable(getContext()) && nuis.length() == 10) {
                    callCheckNuisApi(nuis);
                } else {
                    tryToCreateClient();
                }
                break;
        }
    }

    /**
     * Read by afterInitialization, so it has to be called before onViewCreated runs.
     */
    public void setIsUpdate(boolean b) {
        isUpdate = b;
    }

    //Custom Methods
    private void initializeRealm() {
        // Realm has to be initialised with a context before an instance can be opened with the
        // app's configuration.
        Realm.init(getContext());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        //Initialize UI
        etName = (EditText) view.findViewById(R.id.etClientName);
        etOwner = (EditText) view.findViewById(R.id.etClientOwner);
        etContactName = (EditText) view.findViewById(R.id.etClientContactName);
        sBusinessType = (MaterialSpinner) view.findViewById(R.id.sBusinessType);
        sIndustryType = (MaterialSpinner) view.findViewById(R.id.sIndustryType);
        etCafeNote = (EditText) view.findViewById(R.id.etCafeNote);
        etMobile = (EditText) view.findViewById(R.id.etClientMobile);
        streetBtn = (LinearLayout) view.findViewById(R.id.llClientAddress);
        tvStreet = (TextView) view.findViewById(R.id.tvClientAddress);
        sCity = (MaterialSpinner) view.findViewById(R.id.sClientCity);
        etZone = (EditText) view.findViewById(R.id.etClientZone);
        etNuis = (EditText) view.findViewById(R.id.etClientNuis);
        etEmail = (EditText) view.findViewById(R.id.etClientEmail);
        etWebsite = (EditText) view.findViewById(R.id.etClientWebsite);
        saveBtn = (CircularProgressButton) view.findViewById(R.id.cpbNewClientSave);
    }

    /**
     * Loads the selected client in update mode, fills the spinners, applies the client's values
     * and wires the street row.
     */
    private void afterInitialization() {
        //If isUpdate is true, we'll load the selected client data from Realm...
        if (isUpdate) {
            //Load data from realm into newClient and then to fields...
            Client storedClient = realm.where(Client.class)
                    .equalTo("id", ObtevikEngine.getSelectedClientId())
                    .findFirst();
            // copyFromRealm gives an unmanaged object, so its fields can be read and set outside a
            // Realm transaction.
            newClient = storedClient != null ? realm.copyFromRealm(storedClient) : null;
        }

        // Business types go first because in update mode they set selectedBusinessType, which
        // prepareIndustryTypes uses to filter industries. All three lists compute the positions
        // that loadData later selects.
        loadBusinessTypeSpinner();
        loadIndustryTypeSpinner();
        loadCitySpinner();
        // prepareCPB also attaches the save click listener, so the button only reacts after this
        // point.
        prepareCPB();

        //If isUpdate is true, and client is not null, then we'll load the data into its view components
        if (isUpdate && newClient != null) {
            clientId = newClient.getId();
            loadData();
        } else {
            // A missing stored client turns the screen into create mode, so saving inserts a new
            // client.
            isUpdate = false;
        }

        streetBtn.setOnClickListener(this);
    }

    private void loadBusinessTypeSpinner() {
        // The first item is the placeholder text, matching the placeholder object at index 0 of
        // businessTypes.
        sBusinessType.setItems(prepareBusinessTypes());
        sBusinessType.setArrowColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        sBusinessType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        sBusinessType.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // Position 0 is the placeholder, so no business type is selected.
                if (position>0) {
                    selectedBusinessType = businessTypes.get(position);
                } else {
                    selectedBusinessType = null;
                }

                // The industry list is filtered by business type, so it is rebuilt on every
                // business type change, and the industry chosen for the old type is dropped.
                sIndustryType.setItems(prepareIndustryTypes());
                selectedIndustryType = null;
                sIndustryType.setSelectedIndex(0);
            }
        });
    }

    /**
     * Builds two lists with matching indices: business type objects with a placeholder first, and
     * the names the spinner shows. With types A (id 4) and B (id 7) and a client of type 7, the
     * lists are [placeholder, A, B] and [Choose, A, B], and businessTypePosition becomes 2.
     */
    private ArrayList<String> prepareBusinessTypes() {
        RealmResults<BusinessType> businessTypesResult = realm.where(BusinessType.class).findAll();
        // A new list replaces the old one, so repeated calls do not pile up entries.
        businessTypes = new ArrayList<>();

        BusinessType tempBusinessType = new BusinessType();
        tempBusinessType.setId(0);
        tempBusinessType.setName(getResources().getString(R.string.search_dialog_choose));
        businessTypes.add(tempBusinessType);
        businessTypes.addAll(realm.copyFromRealm(businessTypesResult));

        ArrayList<String> data = new ArrayList<>();
        data.add(getResources().getString(R.string.search_dialog_choose));
        for (BusinessType b: businessTypesResult) {
            if (isUpdate && newClient != null) {
                if (b.getId() == newClient.getBusinessTypeId()) {
                    selectedBusinessType = b;
                    // data.size() is read before the name is added, so it is the index this name
                    // will get.
                    businessTypePosition = data.size();
                }
            }

            data.add(b.getName());
        }

        return data;
    }

    /**
     * Sets up the industry spinner; the business type listener refills its items later.
     */
    private void loadIndustryTypeSpinner() {
        // Cleared so only a match found by prepareIndustryTypes during update loading sets it.
        selectedIndustryType = null;

        sIndustryType.setItems(prepareIndustryTypes());
        sIndustryType.setArrowColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        sIndustryType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        sIndustryType.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                if (position>0) {
                    selectedIndustryType = industryTypes.get(position);
                } else {
                    selectedIndustryType = null;
                }
            }
        });
    }

    /**
     * Lists only the industries of the selected business type; with none selected the spinner has
     * just the placeholder.
     */
    private ArrayList<String> prepareIndustryTypes() {
        RealmResults<IndustryType> industryTypesResult = null;
        industryTypes = new ArrayList<>();

        IndustryType tempIndustryType = new IndustryType();
        tempIndustryType.setId(0);
        tempIndustryType.setName(getResources().getString(R.string.search_dialog_choose));
        industryTypes.add(tempIndustryType);

        // Without a business type the query is skipped and industryTypesResult stays null.
        if (selectedBusinessType!=null) {
            industryTypesResult = realm
                    .where(IndustryType.class)
                    .equalTo("businessTypeId", selectedBusinessType.getId())
                    .findAll();

            industryTypes.addAll(realm.copyFromRealm(industryTypesResult));
        }

        ArrayList<String> data = new ArrayList<>();
        data.add(getResources().getString(R.string.search_dialog_choose));
        // The null check covers the case with no business type selected.
        if (industryTypesResult!=null && industryTypesResult.size()>0) {
            for (IndustryType i: industryTypesResult) {
                if (isUpdate && newClient != null) {
                    if (i.getId() == newClient.getIndustryTypeId()) {
                        selectedIndustryType = i;
                        // Same indexing as for business types: the size before adding is this
                        // entry's spinner position.
                        industryTypePosition = data.size();
                    }
                }

                data.add(i.getName());
            }
        }

        return data;
    }

    /**
     * Sets up the city spinner; picking a city also resets the street choice.
     */
    private void loadCitySpinner() {
        sCity.setItems(prepareCities());
        sCity.setArrowColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        sCity.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        sCity.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                if (position>0) {
                    // The displayed name is stored as the city, and the position is used to find
                    // the City object in cities.
                    city = item;
                    selectedCity = position;
                } else {
                    city = "";
                    selectedCity = 0;
                }

                // Clear previous selected streetId
                selectedStreetId = 0;
                tvStreet.setText(String.valueOf(getResources().getString(R.string.search_dialog_choose)));
            }
        });
    }

    /**
     * Unlike businessTypes, cities holds no placeholder, which is why callers subtract one from
     * the spinner position.
     */
    private ArrayList<String> prepareCities() {
        RealmResults<City> cityResult = realm.where(City.class).findAll();
        cities = new ArrayList<>();
        cities.addAll(realm.copyFromRealm(cityResult));

        ArrayList<String> data = new ArrayList<>();
        data.add(getResources().getString(R.string.search_dialog_choose));

        for (City c: cityResult) {
            if (isUpdate && newClient!=null) {
                // The stored client is matched to a city by name, ignoring case, not by id.
                if (c.getName().equalsIgnoreCase(newClient.getCity())) {
                    selectedCity = data.size();
                    city = c.getName();
                }
            }

            data.add(c.getName());
        }

        return data;
    }

    /**
     * Progress values used in this screen: 0 idle, 50 working in indeterminate mode, 100 success
     * and -1 error.
     */
    private void prepareCPB() {
        saveBtn.setIndeterminateProgressMode(true);
        saveBtn.setProgress(0);

        saveBtn.setOnClickListener(this);

        // The listener only removes itself after the first layout pass and does nothing else.
        saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Android 4.2+
                if (Functions.hasJellyBeanMR1()) saveBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Android 4.1
                else saveBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Copies the loaded client into the form; the spinner positions come from the prepare methods
     * run just before.
     */
    private void loadData() {
        etName.setText(newClient.getName());

        // Optional fields may be null on the stored client and are only set when present.
        if (newClient.getOwner() != null)
            etOwner.setText(newClient.getOwner());

        etContactName.setText(newClient.getContactName());
        // Selects the position found while the business type list was built.
        sBusinessType.setSelectedIndex(businessTypePosition);
        sIndustryType.setSelectedIndex(industryTypePosition);

        if (newClient.getCafeNote() != null)
            etCafeNote.setText(newClient.getCafeNote());

        etMobile.setText(newClient.getMobilePhone());

        // Define streetId from client...
        selectedStreetId = newClient.getStreetId();

        if (newClient.getAddress() != null)
            tvStreet.setText(newClient.getAddress());

        // selectedCity was found by name matching in prepareCities; 0 leaves the placeholder
        // selected.
        sCity.setSelectedIndex(selectedCity);

        if (newClient.getZone() != null)
            etZone.setText(newClient.getZone());

        etNuis.setText(newClient.getNuis());

        if (newClient.getEmail() != null)
            etEmail.setText(newClient.getEmail());

        if (newClient.getWebsite() != null)
            etWebsite.setText(newClient.getWebsite());
    }

    /**
     * Removes focus from every text field before the keyboard is closed and a dialog or save
     * starts.
     */
    private void clearFocuses() {
        etName.clearFocus();
        etOwner.clearFocus();
        etContactName.clearFocus();
        etCafeNote.clearFocus();
        etMobile.clearFocus();
        etZone.clearFocus();
        etNuis.clearFocus();
        etEmail.clearFocus();
        etWebsite.clearFocus();
    }

    /**
     * Reads the form, validates it, checks for a location, then inserts or updates the client in
     * an async Realm transaction. Validation and location failures show their own messages.
     */
    private void tryToCreateClient() {
        // The role check is repeated here so saving is blocked even though the notice shown on
        // resume does not close the screen.
        if (ObtevikEngine.isAdmin() || ObtevikEngine.isManager() || ObtevikEngine.isFinance()) {
            String name, owner, contactName, cafeNote, mobile, zone, nuis, email, website;
            final int businessTypeId, industryTypeId;

            //Get Strings from Edittexts to use them later...
            name = etName.getText().toString();
            owner = etOwner.getText().toString();
            contactName = etContactName.getText().toString();
            cafeNote = etCafeNote.getText().toString();
            mobile = etMobile.getText().toString();
            zone = etZone.getText().toString();
            nuis = etNuis.getText().toString().trim();
            email = etEmail.getText().toString();
            website = etWebsite.getText().toString();

            // 0 when nothing is selected, but areFieldsFilled rejects a missing type before these
            // values are used.
            businessTypeId = (selectedBusinessType!=null) ? selectedBusinessType.getId() : 0;
            industryTypeId = (selectedIndustryType!=null) ? selectedIndustryType.getId() : 0;

            //Validate if the editexts are filled, if they are, save to realm...
            if (areFieldsFilled(name, contactName, nuis)) {
                //If GPS is available, save data to realm...
                if (isGPSEnabled()) {
                    // Into CPB...
                    saveBtn.setProgress(0);
                    saveBtn.setProgress(50);

                    // Must run before the transaction: in create mode this builds newClient with
                    // its new id, which the transaction then copies into Realm.
                    fillClientModel(name, owner, contactName, cafeNote, mobile, zone, nuis, email, website);

                    //Save client to realm...

                    final int businessId = businessTypeId;
                    final int industryId = industryTypeId;

                    // The transaction runs on a background Realm; the success and error callbacks
                    // come back on this thread.
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            // In update mode the stored row is changed in place by clientId, so
                            // newClient itself is not written here.
                            if (isUpdate) {
                                Client c = bgRealm
                                        .where(Client.class)
                                        .equalTo("id", clientId)
                                        .findFirst();

                                // If the row is gone, nothing is written, yet the success callback
                                // still runs.
                                if (c != null) {
                                    c.setName(name);
                                    c.setOwner(owner);
                                    c.setContactName(contactName);
                                    c.setBusinessTypeId(businessId);
                                    c.setIndustryTypeId(industryId);
                                    c.setCafeNote(cafeNote);
                                    c.setMobilePhone(mobile);
                                    c.setStreetId(selectedStreetId);
                                    c.setAddress(String.valueOf(tvStreet.getText()));
                                    c.setCity(city);
                                    c.setCityId(cities.get(selectedCity - 1).getId());
                                    c.setZone(zone);
                                    c.setNuis(nuis);
                                    c.setEmail(email);
                                    c.setWebsite(website);
                                    c.setLatitude(userLocation.latitude);
                                    c.setLongitude(userLocation.longitude);
                                    // The sync flag is cleared after each local edit.
                                    c.setSync(false);
                                }
                            } else {
                                // In create mode the whole newClient is inserted, or replaces a
                                // row that already has the same primary key.
                                bgRealm.copyToRealmOrUpdate(newClient);
                            }
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // Asks the host to start a background task; the argument's meaning is
                            // defined by the receiver.
                            EventBus.getDefault().post(new StartOneOffTaskEvent(1));
                            callOnSuccessCPB();
                            // In update mode newClient is the copy loaded at start, so its id
                            // equals clientId.
                            openClientDetailsFragment(newClient.getId());
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            Log.i("bbd_log_tag", "NewClientFragment tryToCreateClient RealmOnError Exception: " + error.toString());

                            // The generic request-failed message is shown for any Realm write
                            // error.
                            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_api_request_failed)));
                        }
                    });
                }
            }
        } else {
            showNotAllowedMessage();
        }
    }

    /**
     * Returns true only when name, contact name, business type, industry type, street and city are
     * set and the NUIS passes. Otherwise it shakes each bad field and lists them comma-separated;
     * with empty name and city the list reads "Name, City".
     */
    private boolean areFieldsFilled(String name, String contactName, String nuis) {
        // Run first so nuisErrorMsg holds this attempt's reason before the message is built.
        boolean isNuisOk = validateNuis(nuis);

        if (name.equalsIgnoreCase("")
                || contactName.equalsIgnoreCase("")
                || selectedBusinessType==null
                || selectedIndustryType==null
                || selectedStreetId==0
                || city.equalsIgnoreCase("")
                || !isNuisOk) {
            String fieldsToBeFilled = "";

            // Stays true while no required field has been listed yet
            boolean noFieldListed = true;

            if (name.equalsIgnoreCase("")) {
                noFieldListed = false;
                ObtevikEngine.playYoyo(etName);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_name_label));
            }

            if (contactName.equalsIgnoreCase("")) {
                // The first field listed gets no leading comma; each later one is preceded by ",
                // ".
                if (noFieldListed) {
                    noFieldListed = false;
                } else {
                    fieldsToBeFilled += ", ";
                }

                ObtevikEngine.playYoyo(etContactName);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_contact_name_label));
            }

            if (selectedBusinessType==null) {
                if (noFieldListed) {
                    noFieldListed = false;
                } else {
                    fieldsToBeFilled += ", ";
                }

                ObtevikEngine.playYoyo(sBusinessType);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_business_type_label));
            }

            if (selectedIndustryType==null) {
                if (noFieldListed) {
                    noFieldListed = false;
                } else {
                    fieldsToBeFilled += ", ";
                }

                ObtevikEngine.playYoyo(sIndustryType);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_industry_type_label));
            }

            if (selectedStreetId==0) {
                if (noFieldListed) {
                    noFieldListed = false;
                } else {
                    fieldsToBeFilled += ", ";
                }

                ObtevikEngine.playYoyo(tvStreet);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_address_label));
            }

            if (city.equalsIgnoreCase("")) {
                if (noFieldListed) {
                    noFieldListed = false;
                } else {
                    fieldsToBeFilled += ", ";
                }

                ObtevikEngine.playYoyo(sCity);

                fieldsToBeFilled += String.valueOf(getResources().getString(R.string.client_new_client_city_label));
            }

            if (!isNuisOk) {
                // The NUIS label always gets a leading comma and leaves noFieldListed unchanged.
                fieldsToBeFilled += ", " + String.valueOf(getResources().getString(R.string.client_new_client_nuis_label));

                ObtevikEngine.playYoyo(etNuis);
            }

            // The NUIS reason is added after the field list, separated by a period.
            if (!nuisErrorMsg.equalsIgnoreCase("")) {
                fieldsToBeFilled += ". " + nuisErrorMsg;
            }

            // noFieldListed is still true when every required field is present, so only the NUIS
            // failed. In that case the snackbar shows just nuisErrorMsg instead of the field list.
            if (noFieldListed) {
                showErrorMessage(nuisErrorMsg + ".");
            } else {
                // The list is put into a format string resource that names the fields to fill.
                showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_fill_specific_fields, fieldsToBeFilled)));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts an empty NUIS or one of exactly 10 characters that no other local client has,
     * ignoring case. Any other length, such as 3, fails with a length message.
     */
    private boolean validateNuis(String nuis) {
        nuisErrorMsg = "";

        if (nuis.length() == 0 || nuis.length() == 10) {
            // A 10 character NUIS must not belong to another local client
            if (nuis.length() == 10) {
                // In update mode the client keeping its own NUIS must pass, so the first query
                // looks for this client with this NUIS. Only if that fails is any client with the
                // NUIS searched for.
                if (isUpdate) {
                    Client nuisClient = realm.where(Client.class)
                            .equalTo("nuis", nuis, Case.INSENSITIVE)
                            .equalTo("id", clientId)
                            .findFirst();

                    if (nuisClient == null) {
                        nuisClient = realm.where(Client.class)
                                .equalTo("nuis", nuis, Case.INSENSITIVE)
                                .findFirst();

                        if (nuisClient != null) {
                            // The message ends with the name of the client that already has this
                            // NUIS.
                            nuisErrorMsg = "Ky NIPT i përket " + nuisClient.getName() ;

                            return false;
                        }
                    }
                } else {
                    Client nuisClient = realm.where(Client.class)
                            .equalTo("nuis", nuis, Case.INSENSITIVE)
                            .findFirst();

                    if (nuisClient != null) {
                        nuisErrorMsg = "Ky NIPT i përket " + nuisClient.getName() ;

                        return false;
                    }
                }
            }
        } else {
            nuisErrorMsg = "NIPTI duhet të jetë 10 karaktere ose bosh";

            return false;
        }

        return true;
    }

    /**
     * Only checks whether a location has arrived, not whether GPS is on; on failure it requests
     * one again so a later save can pass.
     */
    private boolean isGPSEnabled() {
        if (userLocation!=null) {
            return true;
        } else {
            EventBus.getDefault().post(new RequestUserLocationEvent());

            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_no_gps_error_message)));

            return false;
        }
    }

    /**
     * Fills newClient from the form and the selected objects; in create mode it first makes the
     * object with an id and a UUID. Callers must have passed areFieldsFilled and isGPSEnabled,
     * since the selections, city index and location are used without null checks.
     */
    private void fillClientModel(String name, String owner, String contactName, String cafeNote, String mobile, String zone, String nuis, String email, String website) {
        if (!isUpdate) {
            newClient = new Client();

            int id = 0;
            Number currentIdNUm = realm.where(Client.class).max("id");

            // With max id 41, id becomes 42 and the client gets 43; with no clients, id stays 0
            // and the client gets 1.
            if (currentIdNUm != null) id = currentIdNUm.intValue() + 1;

            newClient.setId(id + 1);

            newClient.setUuid(ObtevikEngine.generateUUID());
        }
        newClient.setName(name);
        // Optional fields are set only when not empty, so they stay null on a new client.
        if (!owner.equalsIgnoreCase("")) newClient.setOwner(owner);
        newClient.setContactName(contactName);
        newClient.setBusinessTypeId(selectedBusinessType.getId());
        newClient.setIndustryTypeId(selectedIndustryType.getId());
        newClient.setCafeNote(cafeNote);
        newClient.setMobilePhone(mobile);
        newClient.setAddress(String.valueOf(tvStreet.getText()));
        newClient.setStreetId(selectedStreetId);
        newClient.setCity(city);
        // selectedCity is at least 1 here because validation requires a city, so the index is
        // never -1.
        newClient.setCityId(cities.get(selectedCity-1).getId());
        if (!zone.equalsIgnoreCase("")) newClient.setZone(zone);
        newClient.setNuis(nuis);
        if (!email.equalsIgnoreCase("")) newClient.setEmail(email);
        if (!website.equalsIgnoreCase("")) newClient.setWebsite(website);
        newClient.setLatitude(userLocation.latitude);
        newClient.setLongitude(userLocation.longitude);
        // New and edited copies both get status 1 and its matching status text.
        newClient.setStatusId(1);
        newClient.setStatus(ObtevikEngine.getStatusString(1));
    }

    /**
     * Puts the save button in its error state and enables it again so the user can retry.
     */
    private void showErrorMessage(String messageContent) {
        // Make CPB to error state...
        saveBtn.setProgress(-1);
        saveBtn.setEnabled(true);

        // Show Snackbar with proper content...
        EventBus.getDefault().post(new ShowSnackBarMessageEvent(messageContent, false));
    }

    /**
     * Waits 750 ms on a background thread, then switches to the UI thread to show success and
     * disable the button so the saved form is not sent again.
     */
    private void callOnSuccessCPB(){
        new Thread() {
            public void run() {
                try  {
                    sleep(750);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewClientFragment thread Exception: " + e.toString());
                } finally {
                    // The screen may have been left during the sleep; then there is no button to update.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                saveBtn.setProgress(100);
                                saveBtn.setAnimationListener(onAnimationEndListener);
                                saveBtn.setEnabled(false);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Opens the client details after a short delay.
     */
    private void openClientDetailsFragment(final int clientId) {
        // Uses its own thread with a 1250 ms wait, so the details open after the button's 750 ms
        // success update.
        new Thread() {
            public void run() {
                try  {
                    sleep(1250);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewClientFragment thread Exception: " + e.toString());
                } finally {
                    // Posted in finally, so the details open even if the wait was interrupted. It
                    // is posted from this background thread.
                    EventBus.getDefault().post(new OpenClientDetailsEvent(clientId));
                }
            }
        }.start();
    }

    //END of Custom Methods

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(GetUserLocationEvent event) {
        // POSTING mode runs this on the poster's thread; a null location is ignored, so the last
        // known one is kept.
        if (event != null && event.getUserLocation() != null) {
            userLocation = event.getUserLocation();
        }
    }

    //Animation Listeners
    private OnAnimationEndListener onAnimationEndListener = new OnAnimationEndListener() {
        @Override
        public void onAnimationEnd() {
            // Clears the save button animation once the success animation ends.
            saveBtn.clearAnimation();
        }
    };
    //END of Animation Listeners

    //Region Choose Street dialog
    private void showChooseStreetDialog() {
        // Cleared when the dialog opens, so a street has to be picked again or validation fails.
        selectedStreetId = 0;

        // autoDismiss(false) keeps the dialog open; it is closed by the ChooseStreetEvent handler.
        mMaterialDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.choose_street_dialog_title)
                .customView(R.layout.choose_street_dialog, true)
                .autoDismiss(false)
                .build();

        View rootView = mMaterialDialog.getCustomView();
        if (rootView != null) {
            etStreetSearch = (EditText) rootView.findViewById(R.id.etStreetsSearch);
            rvStreets = (RecyclerView) rootView.findViewById(R.id.rvStreets);

            implementTextWatcherToEditText();
            implementAdapterToRecyclerView();

            // A null keyword lists every street of the chosen city.
            loadStreetDataFromRealm(null);
        }

        mMaterialDialog.show();
    }
    /**
     * Every text change reloads the street list; an empty search shows all streets of the city
     * again.
     */
    private void implementTextWatcherToEditText() {
        etStreetSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String keyword = String.valueOf(s);

                    if (keyword.equalsIgnoreCase("")) {
                        loadStreetDataFromRealm(null);
                    } else {
                        loadStreetDataFromRealm(keyword);
                    }
                } catch (Exception e) {
                    // Errors while reloading are printed and the dialog stays open.
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * The adapter starts with the current streetsList, which is still null on the first opening;
     * loadStreetDataFromRealm then gives it the real list.
     */
    private void implementAdapterToRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvStreets.setLayoutManager(linearLayoutManager);
        rvStreets.setItemAnimator(new DefaultItemAnimator());
        rvStreets.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvStreets.setHasFixedSize(false);

        streetAdapter = new StreetsAdapter(streetsList);
        rvStreets.setAdapter(streetAdapter);
    }

    /**
     * Queries streets of the chosen city sorted by name, optionally keeping only names that
     * contain the keyword, ignoring case. Without a city the query uses cityId 0.
     */
    private void loadStreetDataFromRealm(String keyword) {
        int cityId = 0;

        if (selectedCity!=0) {
            cityId = cities.get(selectedCity-1).getId();
        }

        if (keyword==null) {
            streetsList = realm
                    .where(Street.class)
                    .equalTo("cityId", cityId)
                    .findAllSorted("name");
        } else {
            // The keyword is wrapped in wildcards, so "rr" becomes "*rr*" and matches any name
            // containing it.
            streetsList = realm
                    .where(Street.class)
                    .equalTo("cityId", cityId)
                    .findAll()
                    .where()
                    .like("name", ("*" + keyword + "*"), Case.INSENSITIVE)
                    .findAllSorted("name");
        }

        // The adapter gets the new results on every call, including each keystroke.
        streetAdapter.setItemsList(streetsList);
    }

    /**
     * MAIN mode delivers the pick on the UI thread, where the address label can be set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChooseStreetEvent event) {
        if (event != null && event.getStreet() != null) {
            selectedStreetId = event.getStreet().getId();
            tvStreet.setText(event.getStreet().getName());

            // The dialog is closed only after a street is set.
            mMaterialDialog.dismiss();
        }
    }
    //endregion

    private void callCheckNuisApi(String nuis) {
        // The check URL is the base URL, then "/clients/", the NUIS and "/exists"; a NUIS of
        // ABCDEFGHIJ gives base/clients/ABCDEFGHIJ/exists.
        String url = ObtevikEngine.getBaseUrl(getContext());
        String type = "/clients/";
        String path = "/exists";
        String callUrl = url + type + nuis + path;

        new HttpCheckNuisAsync().execute(callUrl);
    }

    /**
     * Tells the user their role cannot create or edit clients; it only informs and does not close
     * the screen.
     */
    private void showNotAllowedMessage() {
        new MaterialDialog
                .Builder(getContext())
                .title(R.string.app_name)
                .content(getResources().getString(R.string.invoice_create_edit_client_now_allowed_content))
                .positiveText(R.string.dialog_neutral_ok)
                .show();
    }

    /**
     * Asks the server whether the NUIS is in use. onPostExecute either continues with
     * tryToCreateClient or shows who owns the NUIS.
     */
    private class HttpCheckNuisAsync extends AsyncTask<String, String, String> {
        private HttpResponse tempResponse;
        private ClientResponse tempClientResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Into CPB...
            saveBtn.setProgress(0);
            saveBtn.setProgress(50);
        }

        @Override
        protected String doInBackground(String... params) {
            String callUrl = params[0];

            try {
                tempResponse = ObtevikEngine.retrieveStream(callUrl);

                // Status 0 is treated as a successful call; only then is the body parsed.
                if (tempResponse.getStatus() == 0) {
                    final GsonBuilder builder = new GsonBuilder();
                    // Dates in the response are parsed with this pattern.
                    builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    final Gson gson = builder.create();

                    final InputStreamReader isr = new InputStreamReader(tempResponse.getInputStream());
                    tempClientResponse = gson.fromJson(isr, ClientResponse.class);
                    isr.close();
                }
            } catch (Exception e) {
                Log.i("bbd_log_tag", "NewClientFragment HttpCheckNuisAsync doInBackground Exception: " + e.toString());
                // Any network or parse error leaves no response object, and the save goes on with
                // the local checks.
                tempClientResponse = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A failed call, a parse error or a non-zero response status continues with
            // tryToCreateClient. In create mode a zero status blocks saving. In update mode it
            // blocks only when the returned client has a different UUID.
            if (tempResponse.getStatus() == 0) {
                if (tempClientResponse != null && tempClientResponse.getResponseStatus() == 0) {
                    if (isUpdate) {
                        Client tempClient = tempClientResponse.getResponseData();

                        if (tempClient != null) {
                            if (tempClient.getUuid().equalsIgnoreCase(newClient.getUuid())){
                                tryToCreateClient();
                            } else {
                                ObtevikEngine.playYoyo(etNuis);
                                showErrorMessage("Ky NIPT i përket " + tempClientResponse.getResponseMessage() + ".");
                            }
                        } else {
                            tryToCreateClient();
                        }
                    } else {
                        ObtevikEngine.playYoyo(etNuis);
                        showErrorMessage("Ky NIPT i përket " + tempClientResponse.getResponseMessage() + ".");
                    }
                } else {
                    tryToCreateClient();
                }
            } else {
                tryToCreateClient();
            }
        }
    }
}
