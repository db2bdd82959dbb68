/*
 * Signs the user in, then waits for the data download to finish before answering IntroActivity.
 * onClick validates the form and the network, then marks the button busy. callLogInApi calls logIn
 * through Retrofit; on an accepted answer it keeps the login data and starts
 * DownloadDataFromServer for that user's id. The download handler counts result events and
 * collects failed model names until the expected count is reached, then posts the login data or
 * null. loginResponseData, downloadsAnswered and modelsBroken are the state shared between the
 * HTTP callback and that handler.
 */
package obtevik.al.bbd.intro;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.CurrentFragmentTagEvent;
import obtevik.al.bbd.data.event.DismissSnackBarEvent;
import obtevik.al.bbd.data.event.DownloadDataFromServerOnResponseEvent;
import obtevik.al.bbd.data.event.LoginStatusEvent;
import obtevik.al.bbd.data.event.OpenHomeActivityEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.models.api.ApiResponse;
import obtevik.al.bbd.data.models.api.LoginResponseData;
import obtevik.al.bbd.engine.DownloadDataFromServer;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.http.ApiModule;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user in, downloads the user's data into Realm and then hands the login answer to
 * IntroActivity with OpenHomeActivityEvent (null when the sign-in or the download failed).
 */
public class LogInFragment extends Fragment implements View.OnClickListener {

    //DATA MODELS.
    private Realm realm;
    /**
     * Set by an accepted login answer and cleared once the last download event arrives; while it
     * is null, download events are ignored.
     */
    private LoginResponseData loginResponseData;

    //WIDGETS.
    private EditText etEmail, etPassword;
    /**
     * Progress 50 marks a sign-in in flight; LoginStatusEvent later sets 100 or -1.
     */
    private CircularProgressButton cpbLogIn;

    //VARIABLES.
    private int downloadsAnswered = 0;
    /**
     * Names of the models whose download failed, joined into the failure snackbar.
     */
    private ArrayList<String> modelsBroken = new ArrayList<>();

    public static LogInFragment newInstance() {
        return new LogInFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        // The same instance is passed to DownloadDataFromServer, which writes the downloaded
        // records into it.
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        etEmail = view.findViewById(R.id.etEmail);
        etPassword = view.findViewById(R.id.etPassword);
        cpbLogIn = view.findViewById(R.id.cpbLogIn);
        cpbLogIn.setIndeterminateProgressMode(true);
        cpbLogIn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().post(new CurrentFragmentTagEvent("log_in_ft"));
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while progress is 50, so a running sign-in cannot be started a second
        // time.
        if (v.getId() == R.id.cpbLogIn && cpbLogIn.getProgress() != 50) {
            EventBus.getDefault().post(new CloseKeyboardEvent());
            EventBus.getDefault().post(new DismissSnackBarEvent());

            // Only the email is trimmed; the password is sent exactly as typed, spaces included.
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString();
            if (email.isEmpty() || password.isEmpty()) {
                // When both fields are empty, only the email field is shaken.
                ObtevikEngine.playYoyo(email.isEmpty() ? etEmail : etPassword);
                EventBus.getDefault().post(new ShowSnackBarMessageEvent(getString(R.string.login_empty_fields), false));
            } else if (!ObtevikEngine.isNetworkAvailable(getContext())) {
                EventBus.getDefault().post(new ShowSnackBarMessageEvent(getString(R.string.login_no_internet), false));
            } else {
                // Set before the call so that further taps are blocked until a LoginStatusEvent
                // moves the progress away from 50.
                cpbLogIn.setProgress(50);
                callLogInApi(email, password);
            }
        }
    }

    private void callLogInApi(String email, String password) {
        final String baseUrl = ObtevikEngine.getBaseUrl(getContext());
        // Retrofit gets the base url with a trailing slash, while DownloadDataFromServer below
        // receives it without one.
        new ApiModule(baseUrl + "/").provideBbdService().logIn(email, password).enqueue(new Callback<ApiResponse<LoginResponseData>>() {
            @Override
            public void onResponse(Call<ApiResponse<LoginResponseData>> call, Response<ApiResponse<LoginResponseData>> response) {
                ApiResponse<LoginResponseData> body = response.body();
                // All four checks must pass: HTTP success, a non-null body, responseStatus 0 and
                // at least one data element. Only the first element is kept.
                if (response.isSuccessful() && body != null && body.getResponseStatus() == 0
                        && body.getResponseData() != null && !body.getResponseData().isEmpty()) {
                    loginResponseData = body.getResponseData().get(0);
                    // Counters are reset before the download starts, so events from an earlier
                    // attempt cannot add to this one.
                    downloadsAnswered = 0;
                    modelsBroken.clear();
                    new DownloadDataFromServer(getContext(), realm, baseUrl, loginResponseData.getLogged_in_user().getId()).downloadData();
                } else {
                    EventBus.getDefault().post(new ShowSnackBarMessageEvent(getString(R.string.login_refused), false));
                    // Refusals and network failures end the same way as a failed download: a null
                    // answer after the snackbar.
                    EventBus.getDefault().post(new OpenHomeActivityEvent(null));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<LoginResponseData>> call, Throwable e) {
                Log.i("bbd_log_tag", "LogInFragment callLogInApi Exception: " + e.toString());
                EventBus.getDefault().post(new ShowSnackBarMessageEvent(getString(R.string.login_server_error), false));
                EventBus.getDefault().post(new OpenHomeActivityEvent(null));
            }
        });
    }

    /**
     * DownloadDataFromServer posts one event for each of its 21 models and none at the end, so
     * the answers are counted. Home opens only when every model was saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DownloadDataFromServerOnResponseEvent event) {
        // Events that arrive with no login answer held are dropped, whether before a sign-in or
        // after the batch has completed.
        if (event != null && loginResponseData != null) {
            downloadsAnswered++;
            if (!event.isSuccessfullyAdded()) {
                modelsBroken.add(event.getModelBroken());
            }
            // With 21 answers of which two failed, both model names are joined with ", " into the
            // snackbar and null is posted instead of the login data.
            if (downloadsAnswered == 21) {
                if (modelsBroken.isEmpty()) {
                    EventBus.getDefault().post(new OpenHomeActivityEvent(loginResponseData));
                } else {
                    EventBus.getDefault().post(new ShowSnackBarMessageEvent(getString(R.string.login_download_failed, android.text.TextUtils.join(", ", modelsBroken)), false));
                    EventBus.getDefault().post(new OpenHomeActivityEvent(null));
                }
                // Clearing this makes any late or repeated download event fall through the check
                // above.
                loginResponseData = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LoginStatusEvent event) {
        if (event != null) {
            cpbLogIn.setProgress(event.isSuccess() ? 100 : -1);
        }
    }
}
