/*
 * Displays one user's profile and recent activity. When the view is created, it opens a Realm
 * instance and reads the selected user from ObtevikEngine. It fills the profile fields from that
 * user and from Realm lookups of the sector and supervisor. If the network is reachable, it then
 * fetches the user's activities over HTTP on an AsyncTask, parses them with Gson and spreads them
 * over the invoice, repair, meeting and income/debt views. Button clicks build the next fragment
 * or URL around the user's id and post it on the default EventBus. The Realm opened in
 * onViewCreated is closed in onDestroyView, so every lookup must run between those two calls.
 */
package obtevik.al.bbd.home.users;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.OpenUrlViaChromeEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.SetLastActivitySelectedUserOrClientEvent;
import obtevik.al.bbd.data.event.SetSelectedUserIdEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ExpressMachine;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.LastActivity;
import obtevik.al.bbd.data.models.api.LastActivityResponse;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Performance;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.charts.FirstChartFragment;
import obtevik.al.bbd.home.marketing.MarketingFragment;
import obtevik.al.bbd.home.meetings.MeetingsFragment;
import obtevik.al.bbd.home.repairs.RepairsFragment;
import obtevik.al.bbd.home.sales.InvoicesFragment;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Shows the profile of the user selected in ObtevikEngine, read from the local Realm, plus last
 * activity and performance fetched from the server. All navigation goes through EventBus events
 * that the host handles.
 */
public class UserDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Profile values filled by loadUserDataIntoView; mobile, plate number, sector and supervisor
     * fall back to the not-specified label when their source is null.
     */
    private TextView tvFirstName, tvLastName, tvEmail, tvMobile, tvPlateNumber, tvType, tvSector, tvSupervisor;
    /**
     * Action buttons; every one of them is routed through onClick, which switches on the view id.
     */
    private TextView btnReport, btnCharts, btnMarketing, btnViewAllInvoices, btnViewAllRepairs, btnViewAllMeetings;
    private ImageView btnWatchOnMap;

    /**
     * Read from ObtevikEngine in afterInitialization; while it is null, onClick ignores every
     * click and onViewCreated makes no request.
     */
    private User selectedUser = null;
    /**
     * Opened per view in initializeRealm and closed in onDestroyView; the sector, supervisor,
     * client and machine lookups all need it open.
     */
    private Realm realm;

    /**
     * Replaces llUserDetailsData when there is no network or no selected user, and is hidden again
     * before each request starts.
     */
    private LinearLayout noInternetView;
    private AVLoadingIndicatorView loading;
    private LinearLayout llUserDetailsData;

    /**
     * Each activity section pairs a panel for the latest item with a panel shown when there is
     * none.
     */
    private LinearLayout llLastInvoice, llNoInvoices;
    private TextView tvInvoiceDate, tvInvoiceTotal, tvInvoicePaymentStatus;

    private LinearLayout llLastRepair, llNoRepairs;
    private TextView tvRepairStartDate, tvRepairStartTime,tvRepairMachine;

    private LinearLayout llLastMeeting, llNoMeetings;
    private TextView tvMeetingDate, tvClientName, tvMeetingNote;

    /**
     * Performance figures, each formatted by ObtevikEngine.formatAmount with the currency label
     * appended.
     */
    private TextView tvTodayIncome, tvYesterdayIncome, tvWeeklyIncome, tvMonthlyIncome, tvYearlyIncome, tvLastYearIncome;
    private TextView tvTodayDebt, tvYesterdayDebt, tvWeeklyDebt, tvMonthlyDebt, tvYearlyDebt, tvLastYearDebt;

    /**
     * Created lazily; read it through getSharedPreferences rather than directly.
     */
    private MSharedPreferences sharedPreferences;

    /**
     * Takes no arguments. The user shown comes from ObtevikEngine.getSelectedUser() when the
     * view is created.
     */
    public static UserDetailsFragment newInstance() {
        UserDetailsFragment fragment = new UserDetailsFragment();
        return fragment;
    }

    public UserDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers Crashlytics with Fabric on every create, using the fragment's context.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, not only the first one, so the host receives the tag and toolbar
        // title again whenever this fragment comes back to the front.
        EventBus.getDefault().post(new SetFragmentTagEvent("user_details_ft", getResources().getString(R.string.user_toolbar_agent_details), 0));

        // The user id is posted only when a user is selected; otherwise the host gets the tag
        // event alone.
        if (ObtevikEngine.getSelectedUser() != null)
            EventBus.getDefault().post(new SetSelectedUserIdEvent(ObtevikEngine.getSelectedUser().getId()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters. afterInitialization queries Realm for the sector and supervisor names and
        // writes into the views, so Realm and the view lookups must come first.
        // afterInitialization also sets selectedUser, which the check below relies on.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();

        // Without a network or a selected user, no request is made. For example, with a user
        // selected but no network, the loading indicator hides, llUserDetailsData goes, and
        // llNoInternet shows.
        if (ObtevikEngine.isNetworkAvailable(getActivity()) && selectedUser != null) {
            callGetUserLastActivityApi();
        }
        else {
            loading.smoothToHide();
            llUserDetailsData.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initializeRealm; if the view is created again, onViewCreated opens a fresh
        // instance.
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // With no selected user the buttons still show, but each action needs the user's id.
        if (selectedUser == null) return;
        // Each case hands the user's id to a new fragment or a URL and posts an event; the host
        // performs the actual navigation.
        switch (v.getId()) {
            case R.id.ivUserDetailsWatchOnMap:
                GoogleMapFragment googleMapFragment = new GoogleMapFragment();
                googleMapFragment.setUserId(selectedUser.getId());
                EventBus.getDefault().post(new OpenNewFragmentEvent(googleMapFragment));
                break;
            case R.id.tvUserDetailsReport:
                // This local shadows the field and is obtained through the lazy getter.
                MSharedPreferences sharedPreferences = getSharedPreferences();
                String secretCode = sharedPreferences.getString("secret_code");
                // Relative path carrying the user id and the stored secret code as query
                // parameters; for user id 7 it starts with
                // api/daily_activity?user_id=7&secret_code= followed by the stored value.
                String reportUrl = "api/daily_activity?user_id=" + selectedUser.getId() + "&secret_code=" + secretCode;
                EventBus.getDefault().post(new OpenUrlViaChromeEvent(reportUrl));
                break;
            case R.id.tvUserDetailsCharts:
                FirstChartFragment firstChartFragment = new FirstChartFragment();
                firstChartFragment.setUserId(selectedUser.getId());
                EventBus.getDefault().post(new OpenNewFragmentEvent(firstChartFragment));
                break;
            case R.id.tvUserDetailsMarketing:
                // The engine's marketing client is cleared and the client id is set to 0 before
                // opening, so a client chosen on an earlier visit does not carry into this one.
                ObtevikEngine.setMarketingClientUUID(null);

                MarketingFragment marketingFragment = new MarketingFragment();
                marketingFragment.setUserId(selectedUser.getId());
                marketingFragment.setClientId(0);
                EventBus.getDefault().post(new OpenNewFragmentEvent(marketingFragment));
                break;
            case R.id.tvUserDetailsViewAllInvoices:
                InvoicesFragment invoicesFragment = new InvoicesFragment();
                invoicesFragment.setUserId(selectedUser.getId());
                // Posted before the open event, giving the host the user id, with the other two
                // arguments set to 0, ahead of the list fragment; the same pair of posts is
                // repeated for repairs and meetings.
                EventBus.getDefault().post(new SetLastActivitySelectedUserOrClientEvent(selectedUser.getId(), 0, 0));
                EventBus.getDefault().post(new OpenNewFragmentEvent(invoicesFragment));
                break;
            case R.id.tvUserDetailsViewAllRepairs:
                RepairsFragment repairsFragment = new RepairsFragment();
                repairsFragment.setUserId(selectedUser.getId());
                EventBus.getDefault().post(new SetLastActivitySelectedUserOrClientEvent(selectedUser.getId(), 0, 0));
                EventBus.getDefault().post(new OpenNewFragmentEvent(repairsFragment));
                break;
            case R.id.tvUserDetailsViewAllMeetings:
                MeetingsFragment meetingsFragment = new MeetingsFragment();
                meetingsFragment.setUserId(selectedUser.getId());
                EventBus.getDefault().post(new SetLastActivitySelectedUserOrClientEvent(selectedUser.getId(), 0, 0));
                EventBus.getDefault().post(new OpenNewFragmentEvent(meetingsFragment));
                break;
        }
    }

    /**
     * Realm.init must run before Realm.getInstance, which uses the app-wide configuration from
     * ObtevikEngine.
     */
    private void initializeRealm() {
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        // The casts assume the view types in fragment_user_details; changing a view's type in the
        // layout makes the matching cast throw ClassCastException.
        noInternetView = (LinearLayout) view.findViewById(R.id.llNoInternet);

        loading = (AVLoadingIndicatorView) view.findViewById(R.id.userDetailsLoading);
        llUserDetailsData = (LinearLayout) view.findViewById(R.id.llUserDetailsData);

        tvFirstName = (TextView) view.findViewById(R.id.tvUserDetailsFirstNameValue);
        tvLastName = (TextView) view.findViewById(R.id.tvUserDetailsLastNameValue);
        tvEmail = (TextView) view.findViewById(R.id.tvUserDetailsEmailValue);
        tvMobile = (TextView) view.findViewById(R.id.tvUserDetailsMobileValue);
        tvPlateNumber = (TextView) view.findViewById(R.id.tvUserDetailsPlateNumberValue);
        tvType = (TextView) view.findViewById(R.id.tvUserDetailsTypeValue);
        tvSector = (TextView) view.findViewById(R.id.tvUserDetailsSectorValue);
        tvSupervisor = (TextView) view.findViewById(R.id.tvUserDetailsSupervisorValue);

        btnWatchOnMap = (ImageView) view.findViewById(R.id.ivUserDetailsWatchOnMap);
        btnReport = (TextView) view.findViewById(R.id.tvUserDetailsReport);
        btnCharts = (TextView) view.findViewById(R.id.tvUserDetailsCharts);
        btnMarketing = (TextView) view.findViewById(R.id.tvUserDetailsMarketing);

        llLastInvoice = (LinearLayout) view.findViewById(R.id.llUserDetailsLastInvoice);
        tvInvoiceDate = (TextView) view.findViewById(R.id.clientInvoiceDate);
        tvInvoiceTotal = (TextView) view.findViewById(R.id.clientInvoiceTotalAmount);
        tvInvoicePaymentStatus = (TextView) view.findViewById(R.id.clientInvoicePaymentStatus);
        llNoInvoices = (LinearLayout) view.findViewById(R.id.llUserDetailsNoInvoice);
        btnViewAllInvoices = (TextView) view.findViewById(R.id.tvUserDetailsViewAllInvoices);

        llLastRepair = (LinearLayout) view.findViewById(R.id.llUserDetailsLastRepair);
        tvRepairStartDate = (TextView) view.findViewById(R.id.clientRepairStartDate);
        tvRepairStartTime = (TextView) view.findViewById(R.id.clientRepairStartTime);
        tvRepairMachine = (TextView) view.findViewById(R.id.clientRepairMachine);
        llNoRepairs = (LinearLayout) view.findViewById(R.id.llUserDetailsNoRepair);
        btnViewAllRepairs = (TextView) view.findViewById(R.id.tvUserDetailsViewAllRepairs);

        llLastMeeting = (LinearLayout) view.findViewById(R.id.llUserDetailsLastMeeting);
        tvMeetingDate = (TextView) view.findViewById(R.id.clientMeetingDate);
        tvClientName = (TextView) view.findViewById(R.id.clientMeetingClientName);
        tvMeetingNote = (TextView) view.findViewById(R.id.clientMeetingNote);
        llNoMeetings = (LinearLayout) view.findViewById(R.id.llUserDetailsNoMeeting);
        btnViewAllMeetings = (TextView) view.findViewById(R.id.tvUserDetailsViewAllMeetings);

        tvTodayIncome = (TextView) view.findViewById(R.id.tvUserDetailsTodayIncomeValue);
        tvYesterdayIncome = (TextView) view.findViewById(R.id.tvUserDetailsYesterdayIncomeValue);
        tvWeeklyIncome = (TextView) view.findViewById(R.id.tvUserDetailsWeeklyIncomeValue);
        tvMonthlyIncome = (TextView) view.findViewById(R.id.tvUserDetailsMonthlyIncomeValue);
        tvYearlyIncome = (TextView) view.findViewById(R.id.tvUserDetailsYearlyIncomeValue);
        tvLastYearIncome = (TextView) view.findViewById(R.id.tvUserDetailsLastYearIncomeValue);

        tvTodayDebt = (TextView) view.findViewById(R.id.tvUserDetailsTodayDebtValue);
        tvYesterdayDebt = (TextView) view.findViewById(R.id.tvUserDetailsYesterdayDebtValue);
        tvWeeklyDebt = (TextView) view.findViewById(R.id.tvUserDetailsWeeklyDebtValue);
        tvMonthlyDebt = (TextView) view.findViewById(R.id.tvUserDetailsMonthlyDebtValue);
        tvYearlyDebt = (TextView) view.findViewById(R.id.tvUserDetailsYearlyDebtValue);
        tvLastYearDebt = (TextView) view.findViewById(R.id.tvUserDetailsLastYearDebtValue);
    }

    private void afterInitialization() {
        // A snapshot taken when the view is created; a later change to the engine's selection
        // reaches this screen only when the view is created again.
        selectedUser = ObtevikEngine.getSelectedUser();

        // Only the map button is hidden without a user; the other buttons stay visible, and
        // onClick returns early for them.
        if (selectedUser != null) {
            loadUserDataIntoView();
            btnWatchOnMap.setVisibility(View.VISIBLE);
        }
        else {
            btnWatchOnMap.setVisibility(View.GONE);
        }

        // Listeners are attached whether or not a user exists, which is why onClick guards against
        // a null user itself.
        btnWatchOnMap.setOnClickListener(this);
        btnReport.setOnClickListener(this);
        btnCharts.setOnClickListener(this);
        btnMarketing.setOnClickListener(this);

        btnViewAllInvoices.setOnClickListener(this);
        btnViewAllRepairs.setOnClickListener(this);
        btnViewAllMeetings.setOnClickListener(this);
    }

    private void loadUserDataIntoView() {
        tvFirstName.setText(selectedUser.getFirstName());
        tvLastName.setText(selectedUser.getLastName());
        tvEmail.setText(selectedUser.getEmail());
        String mobile = selectedUser.getMobile();
        // A null mobile shows the not-specified label, while an empty string is shown as is; the
        // plate number works the same way.
        if (mobile == null) tvMobile.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
        else tvMobile.setText(mobile);
        tvType.setText(ObtevikEngine.getTypeString(selectedUser.getType()));
        String plateNumber = selectedUser.getPlateNumber();
        if (plateNumber == null) tvPlateNumber.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
        else tvPlateNumber.setText(plateNumber);
        // Sector and supervisor names come from local Realm rows keyed by the user's ids; a
        // missing row yields null and the same label.
        String sectorName = getSectorName(selectedUser.getSectorId());
        if (sectorName == null) tvSector.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
        else tvSector.setText(sectorName);
        String supervisorName = getSupervisorName(selectedUser.getSupervisorId());
        if (supervisorName == null) tvSupervisor.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
        else tvSupervisor.setText(supervisorName);
    }

    private String getSectorName(int sectorId) {
        // Returns the first Sector whose id equals sectorId, or null when no such row has been
        // stored locally.
        Sector sector = realm.where(Sector.class).equalTo("id", sectorId).findFirst();
        if (sector == null) return null;
        else return sector.getName();
    }

    private String getSupervisorName(int supervisorId) {
        User supervisor = realm.where(User.class).equalTo("id", supervisorId).findFirst();
        if (supervisor == null) return null;
        else return supervisor.getFirstName() + " " + supervisor.getLastName();
    }

    private void callGetUserLastActivityApi() {
        String baseUrl = ObtevikEngine.getBaseUrl(getContext());
        // For user id 12 this builds the base URL followed by /users/12/activities.
        String url = baseUrl + "/users/" + selectedUser.getId() + "/activities";

        // Creates a new task on each call, since an AsyncTask instance can be executed only once.
        new HttpGetUserLastActivityAsync().execute(url);
    }

    private void loadUserLastActivityDataIntoView(LastActivity lastActivity) {
        // Invoice and meeting sections are filled only when their item is present; otherwise they
        // stay hidden as onPreExecute left them.
        Invoice lastInvoice = lastActivity.getLastInvoice();
        if (lastInvoice != null) {
            llNoInvoices.setVisibility(View.GONE);
            llLastInvoice.setVisibility(View.VISIBLE);
            btnViewAllInvoices.setVisibility(View.VISIBLE);
            tvInvoiceDate.setText(ObtevikEngine.getDateToString(getContext(), new DateTime(lastInvoice.getDate()), 1));
            // The amount is formatted by the engine and the currency label is appended with no
            // separator; the performance figures below follow the same pattern.
            tvInvoiceTotal.setText(ObtevikEngine.formatAmount(lastInvoice.getValue()) + getResources().getString(R.string.global_currency_label));
            tvInvoicePaymentStatus.setText(lastInvoice.getStatus());
        }

        Repair lastRepair = lastActivity.getLastRepair();
        if (lastRepair != null) {
            llNoRepairs.setVisibility(View.GONE);
            llLastRepair.setVisibility(View.VISIBLE);
            btnViewAllRepairs.setVisibility(View.VISIBLE);
            tvRepairStartDate.setText(ObtevikEngine.getDateToString(getContext(), new DateTime(lastRepair.getStartDate()), 1));
            tvRepairStartTime.setText(ObtevikEngine.getTimeFromDate(new DateTime(lastRepair.getStartDate())));
            // The machine name is looked up in local Realm by the repair's express id; if no row
            // matches, the field keeps its previous text.
            ExpressMachine machine = realm.where(ExpressMachine.class).equalTo("id", lastRepair.getExpressId()).findFirst();
            if (machine != null)
                tvRepairMachine.setText(machine.getName());
        }
        else {
            // Only the repair section has an explicit else branch, which shows the no-repair panel
            // and hides the last repair and its button.
            llNoRepairs.setVisibility(View.VISIBLE);
            llLastRepair.setVisibility(View.GONE);
            btnViewAllRepairs.setVisibility(View.GONE);
        }

        Meeting lastMeeting = lastActivity.getLastMeeting();
        if (lastMeeting != null) {
            llNoMeetings.setVisibility(View.GONE);
            llLastMeeting.setVisibility(View.VISIBLE);
            btnViewAllMeetings.setVisibility(View.VISIBLE);
            tvMeetingDate.setText(ObtevikEngine.getDateToString(getContext(), new DateTime(lastMeeting.getDate()), 1));
            String clientName = getClientName(lastMeeting.getClientId());
            if (clientName == null) tvClientName.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
            else tvClientName.setText(clientName);
            String note = lastMeeting.getNotes();
            // Null or empty notes show the empty-value label. equalsIgnoreCase("") matches only
            // the empty string, so notes made only of whitespace are displayed as they are.
            if (note == null || note.equalsIgnoreCase("")) tvMeetingNote.setText(String.valueOf(getResources().getString(R.string.global_empty_value)));
            else tvMeetingNote.setText(note);
        }

        Performance performance = lastActivity.getPerformance();
        // A null performance leaves every income and debt field with whatever text it already
        // held.
        if (performance != null) {
            tvTodayIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeToday()) + getResources().getString(R.string.global_currency_label));
            tvTodayDebt.setText(ObtevikEngine.formatAmount(performance.getDebtToday()) + getResources().getString(R.string.global_currency_label));

            tvYesterdayIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeYesterday()) + getResources().getString(R.string.global_currency_label));
            tvYesterdayDebt.setText(ObtevikEngine.formatAmount(performance.getDebtYesterday()) + getResources().getString(R.string.global_currency_label));

            tvWeeklyIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeWeekly()) + getResources().getString(R.string.global_currency_label));
            tvWeeklyDebt.setText(ObtevikEngine.formatAmount(performance.getDebtWeekly()) + getResources().getString(R.string.global_currency_label));

            tvMonthlyIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeMonthly()) + getResources().getString(R.string.global_currency_label));
            tvMonthlyDebt.setText(ObtevikEngine.formatAmount(performance.getDebtMonthly()) + getResources().getString(R.string.global_currency_label));

            tvYearlyIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeYearly()) + getResources().getString(R.string.global_currency_label));
            tvLastYearIncome.setText(ObtevikEngine.formatAmount(performance.getIncomeLastYear()) + getResources().getString(R.string.global_currency_label));
            tvYearlyDebt.setText(ObtevikEngine.formatAmount(performance.getDebtYearly()) + getResources().getString(R.string.global_currency_label));
            tvLastYearDebt.setText(ObtevikEngine.formatAmount(performance.getDebtLastYear()) + getResources().getString(R.string.global_currency_label));
        }
    }

    private String getClientName(int clientId) {
        // Same pattern as getSectorName: the first Client with this id, or null when none is
        // stored, which the caller turns into the not-specified label.
        Client client = realm.where(Client.class).equalTo("id", clientId).findFirst();
        if (client == null) return null;
        else return client.getName();
    }

    /**
     * Created on first use and reused afterwards, always with the obtevik_shared_prefs file.
     */
    private MSharedPreferences getSharedPreferences() {
        // One instance per fragment, shared by every later report click.
        if (sharedPreferences == null)
            sharedPreferences = new MSharedPreferences(getContext(), "obtevik_shared_prefs");

        return sharedPreferences;
    }

    /**
     * Takes the URL as its only parameter and returns an unused result. The outcome travels from
     * the background thread to onPostExecute through the two fields below.
     */
    private class HttpGetUserLastActivityAsync extends AsyncTask<String, String, String>{

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes those writes
         * visible on the UI thread.
         */
        private HttpResponse tempResponse;
        private LastActivityResponse tempLastActivityResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; it shows the loading indicator and hides
            // the data and last-item panels, so stale results are not shown while loading.
            loading.smoothToShow();
            llUserDetailsData.setVisibility(View.GONE);
            noInternetView.setVisibility(View.GONE);

            llLastInvoice.setVisibility(View.GONE);
            btnViewAllInvoices.setVisibility(View.GONE);

            llLastRepair.setVisibility(View.GONE);
            btnViewAllRepairs.setVisibility(View.GONE);

            llLastMeeting.setVisibility(View.GONE);
            btnViewAllMeetings.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = strings[0];
                // A status of 0 counts as success, and only then is the body parsed.
                tempResponse = ObtevikEngine.retrieveStream(url);

                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Dates in the JSON are parsed with this pattern: year-month-day, then
                    // hour:minute:second in 24-hour form.
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

                    Gson gson = gsonBuilder.create();
                    // With no charset given, the reader decodes the body in the platform default
                    // charset.
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempLastActivityResponse = gson.fromJson(reader, LastActivityResponse.class);
                    // Closing the reader also closes the response stream beneath it.
                    reader.close();
                }
            }
            catch (Exception e) {
                // Any failure is logged and the parsed result cleared, so onPostExecute shows the
                // data panel with the last-item panels hidden.
                Log.i("bbd_log_tag", "UserDetailsFragment HttpGetUserLastActivityAsync doInBackground Exception: " + e.toString());
                tempLastActivityResponse = null;
            }
            // The return value is ignored by onPostExecute, which reads the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Views, resources and the realm are touched only while the fragment is still added and
            // its view is there. The request can outlive both: getResources() or getContext() would
            // fail once it is detached, and the realm is closed with the view.
            if (isAdded() && getView() != null) {
                EventBus.getDefault().post(new StopRefreshingEvent());
                // Three outcomes. A success with data fills the sections. A success without data,
                // or a non-zero status, shows the data panel with the last-item panels hidden.
                if (tempResponse.getStatus() == 0) {
                    if (tempLastActivityResponse != null && tempLastActivityResponse.getResponseData() != null) {
                        loadUserLastActivityDataIntoView(tempLastActivityResponse.getResponseData());
                        llUserDetailsData.setVisibility(View.VISIBLE);
                    } else {
                        llUserDetailsData.setVisibility(View.VISIBLE);
                        llLastInvoice.setVisibility(View.GONE);
                        llLastRepair.setVisibility(View.GONE);
                        llLastMeeting.setVisibility(View.GONE);
                    }

                } else {
                    llUserDetailsData.setVisibility(View.VISIBLE);
                    llLastInvoice.setVisibility(View.GONE);
                    llLastRepair.setVisibility(View.GONE);
                    llLastMeeting.setVisibility(View.GONE);
                }

                // Reached in every branch where the fragment is still added with a view.
                loading.smoothToHide();
            }
            else {
                // When the fragment is no longer added or has no view, the result is dropped and
                // none of the views are touched.
                onDetach();
            }
        }
    }

}
