/*
 * A fragment with a form for creating a repair: the user picks a client, one of that client's
 * express machines and writes notes, and the device location is attached. The client is chosen in
 * a dialog that searches local Realm clients, and the choice comes back as a ChooseClientEvent.
 * The machine spinner is then rebuilt from that client's ClientsExpresses rows. Saving checks the
 * fields and the location, builds a Repair and a RepairUser, and writes them in an async Realm
 * transaction. On success it posts StartOneOffTaskEvent, shows success on the button and posts a
 * back event. EventBus is registered from onStart to onStop, and the Realm instance lives from
 * onViewCreated to onDestroyView.
 */
package obtevik.al.bbd.home.repairs;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.materialspinner.MaterialSpinner;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.ClientsAdapter;
import obtevik.al.bbd.data.event.BackButtonPressedEvent;
import obtevik.al.bbd.data.event.ChooseClientEvent;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.GetUserLocationEvent;
import obtevik.al.bbd.data.event.RequestUserLocationEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.event.UpdateLocationOfClientEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ClientsExpresses;
import obtevik.al.bbd.data.models.api.ExpressMachine;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.RepairUser;
import obtevik.al.bbd.engine.Functions;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.engine.circularprogressbutton.OnAnimationEndListener;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class NewRepairFragment extends Fragment implements View.OnClickListener{

   private MaterialDialog mMaterialDialog;
   private EditText etClientSearch, etNotes;
   private RecyclerView rvClients;
   private TextView tvClientValue;
   private MaterialSpinner machineSpinner;

   private LinearLayout selectClientBtn;
   private CircularProgressButton saveBtn;

   private ArrayList<Client> clientsList;
   private ClientsAdapter clientAdapter;
   private ArrayList<ExpressMachine> mMachines = new ArrayList<>();

   /**
    * Set by setSelectedClient before the view exists and applied once in onViewCreated.
    */
   private Client selectedClient = null;
   /**
    * clientChoosed is the client's local id and clientChoosedOnline its online id, with 0 meaning
    * no client. machinePosition is the spinner index, where 0 is the prompt item.
    */
   private int clientChoosed = 0, clientChoosedOnline = 0, machinePosition = 0;
   /**
    * Id of the chosen ExpressMachine, or 0 until a position above 0 is selected.
    */
   private int machineChoosed = 0;
   /**
    * Filled from location events and must be non-null with non-zero coordinates before a save is
    * allowed.
    */
   private LatLng userLocation = null;

    /**
     * Built on the main thread by fillRepairModel and read by the background transaction in
     * tryToCreateRepair.
     */
    private Repair newRepair;
    private RepairUser newRepairUser;

   /**
    * The instance all the fragment's queries run on. It is opened in onViewCreated and closed in
    * onDestroyView.
    */
   private Realm realm;

   /**
    * Time of the last accepted save tap, in elapsedRealtime milliseconds.
    */
   private long mLastClickTime = 0;

   public static NewRepairFragment newInstance() {
      return new NewRepairFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
      EventBus.getDefault().post(new SetFragmentTagEvent("new_repair_ft", getResources().getString(R.string.repair_toolbar_new_repair), 0));
   }

   /**
    * Registering to the EventBus
    */
   @Override
   public void onStart() {
      super.onStart();
      EventBus.getDefault().register(this);
      // The request is posted after registering, so a reply posted while it is handled can already
      // reach onMessage(GetUserLocationEvent).
      EventBus.getDefault().post(new RequestUserLocationEvent());
   }

   /**
    * Unregistering from the EventBus
    */
   @Override
   public void onStop() {
      super.onStop();
      // From here until the next onStart, no location or client-choice events reach this fragment.
      EventBus.getDefault().unregister(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_new_repair, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      initializeRealm();
      initializeComponents(view);
      afterInitialization();

      // Shows a client handed over before the view existed and reloads the spinner with that
      // client's machines.
      if (selectedClient != null) {
         loadSelectedClientData(selectedClient.getId(), selectedClient.getIdOnline(), selectedClient.getName());
      }
   }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A later onViewCreated opens a new instance through initializeRealm.
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.llNewRepairClientValue :
               EventBus.getDefault().post(new CloseKeyboardEvent());
               etNotes.clearFocus();
               showChooseClientDialog();
            break;

         case R.id.cpbNewRepairSave:
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) { return; }
            mLastClickTime = SystemClock.elapsedRealtime();

            EventBus.getDefault().post(new CloseKeyboardEvent());
            etNotes.clearFocus();
            tryToCreateRepair();
            break;
      }
   }

   /**
    * Only onViewCreated reads this field, so a call after the view exists does not change
    * clientChoosed or the spinner.
    */
   public void setSelectedClient(Client client) {
      this.selectedClient = client;
   }

   /**
    * Initialize Realm instance
    */
   private void initializeRealm() {
      // Realm.init must run before getInstance can use the configuration.
      Realm.init(getContext());
      realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
   }

   private void initializeComponents(View view) {
      selectClientBtn = (LinearLayout) view.findViewById(R.id.llNewRepairClientValue);
      tvClientValue = (TextView) view.findViewById(R.id.tvNewRepairClientValue);

      machineSpinner = (MaterialSpinner) view.findViewById(R.id.sNewRepairMachine);

      etNotes = (EditText) view.findViewById(R.id.etNewRepairNotes);

      saveBtn = (CircularProgressButton) view.findViewById(R.id.cpbNewRepairSave);
   }

   private void afterInitialization() {
      selectClientBtn.setOnClickListener(this);
      loadMachineSpinner();
      prepareCPB();
   }

   /**
    * Runs again after every client change, so the spinner always lists the current client's
    * machines.
    */
   private void loadMachineSpinner() {
      ArrayList<String> list = prepareMachines();
      machineSpinner.setItems(list);
      // the new item list starts unselected, so drop the previous machine choice
      machinePosition = 0;
      machineChoosed = 0;
      machineSpinner.setArrowColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
      machineSpinner.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight));

      // Each reload installs a new listener that reads the mMachines built just above.
      machineSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
         @Override
         public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
            machinePosition = position;
            // Position 0 is the prompt, so item p maps to mMachines index p-1; for example,
            // position 2 picks mMachines.get(1). Going back to 0 leaves machineChoosed unchanged,
            // but machinePosition 0 then blocks saving.
            if (position > 0) {
               machineChoosed = mMachines.get(machinePosition - 1).getId();
            }
         }
      });
   }

   /**
    * Rebuilds mMachines and returns the spinner labels: the prompt first, then one name per
    * machine in the same order, which is the offset the selection listener relies on.
    */
   private ArrayList<String> prepareMachines() {
      mMachines = new ArrayList<>();

      if (clientChoosed != 0) {
         // ClientsExpresses.clientId holds the client's online id.
         RealmResults<ClientsExpresses> result = realm.where(ClientsExpresses.class).equalTo("clientId", clientChoosedOnline).findAll();
         for (ClientsExpresses ce : result) {
            // Links whose machine id has no ExpressMachine row are skipped, so labels and
            // mMachines stay aligned.
            ExpressMachine em = realm.where(ExpressMachine.class).equalTo("id", ce.getExpressMachineId()).findFirst();
            if (em != null) {
               mMachines.add(em);
            }
         }
      }

      ArrayList<String> items = new ArrayList<>();
      items.add(getResources().getString(R.string.search_dialog_choose));
      if (clientChoosed != 0) {
         for (ExpressMachine machine : mMachines) {
            items.add(machine.getName());
         }
      }

      return items;
   }

   /**
    * Runs on the poster's thread. A null location is ignored, so the last known one is kept.
    */
   @Subscribe(threadMode = ThreadMode.POSTING)
   public void onMessage(GetUserLocationEvent getUserLocationEvent) {
      if (getUserLocationEvent != null && getUserLocationEvent.getUserLocation() != null) {
         userLocation = getUserLocationEvent.getUserLocation();
      }
   }

   private OnAnimationEndListener onAnimationEndListener = new OnAnimationEndListener(){
      public void onAnimationEnd() {
         saveBtn.clearAnimation();
      }
   };


   /**
    * The button shows progress 50 while saving, 100 after success and -1 after an error.
    */
   private void prepareCPB() {
      saveBtn.setIndeterminateProgressMode(true); // turn on indeterminate progress
      saveBtn.setProgress(0);
      saveBtn.setOnClickListener(this);

      // The listener removes itself on the first layout pass. The API-level check picks the
      // removal method that the running platform offers.
      saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @SuppressLint("NewApi")
         @SuppressWarnings("deprecation")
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

   private void tryToCreateRepair() {
      String notes = etNotes.getText().toString();

      // The location check runs only after the fields pass, so at most one snackbar appears per
      // tap.
      if (areFieldsFilled(notes) && isGPSEnabled()) {
         saveBtn.setProgress(0);
         saveBtn.setProgress(50);
         // The ids are read from the UI Realm here, before the async write, and the transaction
         // then reads newRepair and newRepairUser.
         fillRepairModel(notes);
         // Both objects are written in one background transaction. OnSuccess and OnError come back
         // on the calling thread, so they can touch the views.
         realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
               bgRealm.copyToRealmOrUpdate(newRepair);
               bgRealm.copyToRealmOrUpdate(newRepairUser);
            }
         }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
               EventBus.getDefault().post(new StartOneOffTaskEvent(4));
               callOnSuccessCPB();
               // Both delays start now: success shows after 750 ms and the back event follows at
               // 1250 ms, about 500 ms later.
               openRepairsFragment();
            }
         }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
               Log.i("bbd_log_tag","NewRepairFragment tryToCreateRepair RealmOnError Exception: " +  error.toString());
               showErrorMessage(getResources().getString(R.string.snackbar_api_request_failed));
            }
         });
      }
   }

   private boolean areFieldsFilled(String notes) {
      // Every missing field gets its own shake, but only one snackbar is shown. Notes made only of
      // spaces count as filled.
      if (clientChoosed == 0 || machinePosition == 0 || notes.equalsIgnoreCase("")) {
         if (clientChoosed == 0) {
            ObtevikEngine.playYoyo(tvClientValue);
         }
         if (machinePosition == 0) {
            ObtevikEngine.playYoyo(machineSpinner);
         }
         if (notes.equalsIgnoreCase("")) {
            ObtevikEngine.playYoyo(etNotes);
         }

         showErrorMessage(getResources().getString(R.string.snackbar_fill_all_fields));
         return false;
      }

      return true;
   }

   private boolean isGPSEnabled() {
      // A latitude or longitude of exactly 0.0 counts as no fix. The location is requested again
      // so a later tap can succeed.
      if (userLocation == null || userLocation.latitude == 0.0 || userLocation.longitude == 0.0) {
         EventBus.getDefault().post(new RequestUserLocationEvent());
         showErrorMessage(getResources().getString(R.string.snackbar_no_gps_error_message));
         return false;
      }

      return true;
   }

   /**
    * Fills the new repair model in order to store it into realm database.
    */
   private void fillRepairModel(String notes) {
      newRepair = new Repair();

      Number id = realm.where(Repair.class).max("id");
      int nextId;
      if (id == null) {
         nextId = 0;
      } else {
         nextId = id.intValue() + 1;
      }

      newRepair.setId(++nextId);
      newRepair.setUuid(ObtevikEngine.generateUUID());

      // Without a logged-in user, userId is left at its default.
      if (ObtevikEngine.getUser() != null) {
         newRepair.setUserId(ObtevikEngine.getUser().getId());
      }

      // The local client id is stored, not the online one used for the machine lookup.
      newRepair.setClientId(clientChoosed);
      newRepair.setExpressId(machineChoosed);
      newRepair.setStartDate(new DateTime().toDate());
      newRepair.setNotes(notes);
      // userLocation cannot be null here, because isGPSEnabled has already passed.
      newRepair.setLatitude(userLocation.latitude);
      newRepair.setLongitude(userLocation.longitude);
      newRepair.setStatusId(1);
      newRepair.setStatus(ObtevikEngine.getStatusString(1));
      newRepair.setSync(false);

       newRepairUser = new RepairUser();

       // Same id scheme as the repair: an empty table gives id 1, and max 4 gives id 6.
       Number insertId = realm.where(RepairUser.class).max("id");
       int nextRepairUserId;
       if (insertId == null) {
           nextRepairUserId = 0;
       } else {
           nextRepairUserId = insertId.intValue() + 1;
       }
       newRepairUser.setId(++nextRepairUserId);
       if (ObtevikEngine.getUser() != null) {
           newRepairUser.setFirstName(ObtevikEngine.getUser().getFirstName());
           newRepairUser.setLastName(ObtevikEngine.getUser().getLastName());
           newRepairUser.setEmail(ObtevikEngine.getUser().getEmail());
       }
       // nextId already holds the incremented value, so this equals the repair's own id.
       newRepairUser.setRepairId(nextId);
   }

   private void showErrorMessage(String message) {
      // Re-enabling the button lets the user retry after fixing the problem.
      saveBtn.setProgress(-1);
      saveBtn.setEnabled(true);
      EventBus.getDefault().post(new ShowSnackBarMessageEvent(message, false));
   }

   private void callOnSuccessCPB() {
      // The sleep runs off the main thread so the UI stays responsive. The view changes go through
      // runOnUiThread. An interrupt is only logged, and the update still runs from finally.
      new Thread() {
         public void run() {
            try {
               sleep(750);
            }
            catch (InterruptedException e) {
               Log.i("bbd_log_tag", "NewRepairFragment thread Exception: " + e.toString());
            } finally {
               // The screen may have been left while this thread slept; then there is no activity.
               if (!isAdded()) return;
               getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                     saveBtn.setProgress(100);
                     saveBtn.setAnimationListener(onAnimationEndListener);
                     // Disabling the button after success keeps a second save from starting before
                     // navigation.
                     saveBtn.setEnabled(false);
                  }
               });
            }
         }
      }.start();
   }

   private void openRepairsFragment() {
      // Leaves the screen by posting the same event a back press would.
      new Thread() {
         public void run() {
            try {
               sleep(1250);
            }
            catch (InterruptedException e) {
               Log.i("bbd_log_tag", "NewRepairFragment thread Exception: " + e.toString());
            } finally {
               // Left already (e.g. by back): a second back would close the screen now shown.
               if (!isAdded()) return;
               EventBus.getDefault().post(new BackButtonPressedEvent());
            }
         }
      }.start();
   }

   /**
    * Creates the Material Dialog in order to choose a client
    */
   private void showChooseClientDialog() {
      // With autoDismiss off, the dialog stays open until the ChooseClientEvent handler dismisses
      // it. Each tap builds a new dialog with its own search field and list.
      mMaterialDialog = new MaterialDialog.Builder(getContext())
            .title(R.string.choose_client_dialog_title)
            .customView(R.layout.choose_client_dialog, true)
            .autoDismiss(false)
            .build();

      View dialogView = mMaterialDialog.getCustomView();
      if (dialogView != null) {
         etClientSearch = (EditText) dialogView.findViewById(R.id.etClientsSearch);
         rvClients = (RecyclerView) dialogView.findViewById(R.id.rvClients);

         implementTextWatcherToEditText();
         implementAdapterToRecyclerView();
         // The dialog opens with the unfiltered list.
         loadClientDataFromRealm(null);
      }

      mMaterialDialog.show();
   }

   private void implementTextWatcherToEditText() {
      etClientSearch.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable editable) {
            try {
               String searchString = String.valueOf(editable);
               // Clearing the search restores the full list. The catch keeps a query failure from
               // escaping the text callback.
               if (searchString.equalsIgnoreCase("")) {
                  loadClientDataFromRealm(null);
               } else {
                  loadClientDataFromRealm(searchString);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   private void implementAdapterToRecyclerView() {
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
      rvClients.setLayoutManager(linearLayoutManager);
      rvClients.setItemAnimator(new DefaultItemAnimator());
      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL);
      rvClients.addItemDecoration(dividerItemDecoration);
      rvClients.setHasFixedSize(false);

      // On the first opening clientsList may still be null. The loaded list reaches the adapter
      // through setItemsList right after.
      clientAdapter = new ClientsAdapter(clientsList, false, false);
      rvClients.setAdapter(clientAdapter);
   }

   private void loadClientDataFromRealm(String searchString) {
      RealmResults<Client> result;

      if (searchString == null) {
         result = realm.where(Client.class).findAllSorted("name");
      } else {
         // Matches the text anywhere in name or nuis, case-insensitively, sorted by name.
         result = realm.where(Client.class).like("name", "*" + searchString + "*", Case.INSENSITIVE).or().like("nuis", "*" + searchString + "*", Case.INSENSITIVE).findAllSorted("name");
      }

      int listSize = result.size();

      // Shows at most 25 clients; for example, 40 matches show the first 25 by name.
      if (listSize > 25) {
         listSize = 25;
      }

      // The same list instance is reused: it is cleared and refilled on each search.
      if (clientsList == null) {
         clientsList = new ArrayList<>();
      }
      clientsList.clear();
      for (int i = 0; i < listSize; i++) {
         clientsList.add(result.get(i));
      }
      clientAdapter.setItemsList(clientsList);
   }

   /**
    * Runs on the main thread because it updates views and the dialog.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessage(ChooseClientEvent chooseClientEvent) {
      if (chooseClientEvent != null && chooseClientEvent.getClient() != null) {
         // Both ids are kept: the local one for the repair, the online one for the machines.
         loadSelectedClientData(chooseClientEvent.getClient().getId(), chooseClientEvent.getClient().getIdOnline(), chooseClientEvent.getClient().getName());
         mMaterialDialog.dismiss();
      }
   }

   /**
    * Unlike GetUserLocationEvent, a null LatLng here replaces the stored location, and
    * isGPSEnabled then blocks saving.
    */
   @Subscribe(threadMode = ThreadMode.POSTING)
   public void onMessage(UpdateLocationOfClientEvent updateLocationOfClientEvent) {
      if (updateLocationOfClientEvent != null) {
         userLocation = updateLocationOfClientEvent.getLatLng();
      }
   }

   /**
    * Reloading the spinner resets the machine choice, so a machine from the previous client cannot
    * be saved with the new one.
    */
   private void loadSelectedClientData(int id, int idOnline, String name) {
      clientChoosed = id;
      clientChoosedOnline = idOnline;
      tvClientValue.setText(name);
      loadMachineSpinner();
   }
}
