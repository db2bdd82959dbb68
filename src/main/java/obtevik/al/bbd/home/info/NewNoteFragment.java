/*
 * Lets the user write a note with a title and a description and store it in the local Realm
 * database, reporting progress on a circular progress button. The Realm instance is opened in
 * onViewCreated and closed in onDestroyView, so every database call here must happen while the
 * view exists. A click on the save button is debounced, closes the keyboard and calls
 * tryToCreateNote. That method validates the fields, builds the note with fillNoteModel and writes
 * it in an async transaction. The transaction's success or error callback then updates the button
 * and posts events to the rest of the app.
 */
package obtevik.al.bbd.home.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.engine.Functions;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.engine.circularprogressbutton.OnAnimationEndListener;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

public class NewNoteFragment extends Fragment implements View.OnClickListener {


    private EditText etTitle, etDescription;
    private CircularProgressButton saveBtn;
    private Realm realm;
    /**
     * Built by fillNoteModel just before each write, and read by the async transaction on Realm's
     * background thread.
     */
    private Note newNote;
    /**
     * Time of the last accepted save click in the elapsedRealtime clock, used by the one-second
     * debounce in onClick.
     */
    private long mLastClickTime = 0;
    /**
     * Installed on the button only after a successful save, in callOnSuccessCPB.
     */
    private OnAnimationEndListener onAnimationEndListener = new OnAnimationEndListener() {
        @Override
        public void onAnimationEnd() {
            saveBtn.clearAnimation();
        }
    };


    public NewNoteFragment() {
        // Required empty public constructor
    }


    public static NewNoteFragment newInstance() {
        return new NewNoteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this.getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new SetFragmentTagEvent("new_note_ft", this.getResources().getString(R.string.note_toolbar_new_note), 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_note, container, false);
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
        // Closes the instance opened in onViewCreated, which is paired with this callback rather
        // than with onDestroy, because a recreated view opens a fresh instance.
        realm.close();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm must be open before afterInitialization and tryToCreateNote query or write it.
        initializeRealm();
        initializeComponents(view);
        afterInitialization();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cpbNewNoteSave:

                // Preventing double click, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // Close keyboard if it's currently opened
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etTitle.clearFocus();
                etDescription.clearFocus();


                tryToCreateNote();

                break;
        }
    }


    private void initializeRealm() {
        Realm.init(getContext());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        etTitle = (EditText) view.findViewById(R.id.etNewNoteTitle);
        etDescription = (EditText) view.findViewById(R.id.etNewNoteDescription);
        saveBtn = (CircularProgressButton) view.findViewById(R.id.cpbNewNoteSave);
    }


    /**
     * NewApi covers removeOnGlobalLayoutListener, which needs API 16, and deprecation covers the
     * older removeGlobalOnLayoutListener used on the other branch.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void afterInitialization() {
        // Set progress attributes for CircularProgressButton
        saveBtn.setIndeterminateProgressMode(true);
        saveBtn.setProgress(0);
        saveBtn.setOnClickListener(this);

        // The listener removes itself on its first callback, so it runs at most once per view.
        saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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


    private void tryToCreateNote() {
        String title = etTitle.getText().toString();
        String description = etDescription.getText().toString();

        // Check if all fields are filled in
        if (areFieldsFilled(title, description)) {

            //Refresh button
            saveBtn.setProgress(0);

            saveBtn.setProgress(50);

            fillNoteModel(title, description);

            // The transaction runs on a background thread with its own Realm. The success and
            // error callbacks run back on this thread, and they are skipped when nothing is
            // written because validation failed.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Inserts the note, or overwrites a stored one with the same primary key.
                    realm.copyToRealmOrUpdate(newNote);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    EventBus.getDefault().post(new StartOneOffTaskEvent(5));
                    callOnSuccessCPB();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Only the error text is logged. The user sees a generic snackbar and the
                    // button is re-enabled for a retry.
                    Log.i("bbd_log_tag", "NewNoteFragment tryToCreateNote RealmOnError Exception: " + error.toString());
                    showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_api_request_failed)));
                }
            });
        }
    }


    private boolean areFieldsFilled(String title, String description) {

        // Compares against the empty string, so text made only of spaces counts as filled. When
        // both fields are empty, both fields shake but only one snackbar is shown.
        if (title.equalsIgnoreCase("") || description.equalsIgnoreCase("")) {

            if (title.equalsIgnoreCase("")) {
                ObtevikEngine.playYoyo(etTitle);
            }
            if (description.equalsIgnoreCase("")) {
                ObtevikEngine.playYoyo(etDescription);
            }

            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_fill_all_fields)));

            return false;
        }

        return true;
    }


    private void fillNoteModel(String title, String description) {

        newNote = new Note();
        // Takes the highest stored id, or null when the table has no notes.
        Number id = realm.where(Note.class).max("id");

        int nextID;

        if (id != null) {
            nextID = id.intValue() + 1;
        } else {
            nextID = 0;
        }

        // The stored id is nextID + 1. For example, a max of 4 gives nextID 5 and id 6, while an
        // empty table gives id 1.
        newNote.setId(nextID + 1);
        newNote.setUuid(ObtevikEngine.generateUUID());

        // With no signed-in user, the user id keeps the model's default value.
        if (ObtevikEngine.getUser() != null) {
            newNote.setUserId(ObtevikEngine.getUser().getId());
        }

        newNote.setTitle(title);
        newNote.setDescription(description);
        newNote.setStatusId(1);
    }

    private void showErrorMessage(String message) {
        // Puts the button in its -1 state and re-enables it. This runs both for validation
        // failures and for failed writes.
        saveBtn.setProgress(-1);
        saveBtn.setEnabled(true);
        EventBus.getDefault().post(new ShowSnackBarMessageEvent(message, false));
    }


    private void callOnSuccessCPB() {
        // Waits 750 ms on a plain thread before showing the final state. The finally block makes
        // the UI update run even when the sleep is interrupted.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(750);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewNoteFragment thread Exception: " + e.toString());
                } finally {
                    // The fragment may have been detached while waiting
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The button ends at 100 and is disabled, so another save is
                                // impossible until the view is rebuilt or showErrorMessage
                                // re-enables it.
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

}
