/*
 * Shows a splash fragment, then either opens HomeActivity or swaps the splash for the login
 * fragment. Which one depends on whether a user id other than 0 is already stored. The screen is
 * driven by EventBus events, received only while the activity is started. They let fragments show
 * or dismiss a snackbar, close the keyboard, and report the current fragment tag, which decides
 * whether back is allowed. A successful login stores the user's fields, posts
 * LoginStatusEvent(true), waits 500 ms on a new thread and opens HomeActivity. A failed login
 * clears the store and posts LoginStatusEvent(false).
 */
package obtevik.al.bbd.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.CloseSplashFragmentEvent;
import obtevik.al.bbd.data.event.CurrentFragmentTagEvent;
import obtevik.al.bbd.data.event.DismissSnackBarEvent;
import obtevik.al.bbd.data.event.LoginStatusEvent;
import obtevik.al.bbd.data.event.OpenHomeActivityEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.models.api.LoginResponseData;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.home.HomeActivity;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the splash fragment and then the login fragment. It starts HomeActivity once a non-zero
 * user id is stored in "obtevik_shared_prefs".
 */
public class IntroActivity extends AppCompatActivity {

    //DATA MODELS.
    private Realm realm;

    //WIDGETS.
    private CoordinatorLayout coordinatorLayout;
    /**
     * Only the most recently shown snackbar is kept, so DismissSnackBarEvent can close that one
     * and no earlier ones.
     */
    private Snackbar snackbar;

    //VARIABLES.
    private String currentFragmentTag = "empty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        initializeRealm();
        setContentView(R.layout.activity_intro);
        initializeComponents();

        // On recreation the fragment manager restores the fragments it already had, so adding the
        // splash again would stack a second copy.
        if (savedInstanceState == null) {
            openSplashFragment();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while no tag has been reported or the splash is showing. For any other
        // tag, the default back handling runs.
        if (!currentFragmentTag.equalsIgnoreCase("empty")
                && !currentFragmentTag.equals("splash_ft")) {
            super.onBackPressed();
        }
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
    protected void onDestroy() {
        super.onDestroy();

        // Closes the Realm instance opened in onCreate.
        realm.close();
    }

    private void openSplashFragment() {

        // The tag "splash_ft" is what closeFragmentByTag looks up later, and what onBackPressed
        // compares against.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.intro_fragment_container, SplashFragment.newInstance(), "splash_ft")
                .commit();
    }

    private void initializeRealm() {

        Realm.init(this);
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents() {

        coordinatorLayout = findViewById(R.id.intro_fragment_coordinator);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowSnackBarMessageEvent event) {

        if (event != null) {
            snackbar = Snackbar.make(coordinatorLayout, event.getMessage(), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DismissSnackBarEvent event) {

        if (event != null) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CloseKeyboardEvent event) {

        if (event != null) {
            closeKeyboard();
        }
    }

    private void closeKeyboard() {
        // Only hide the keyboard when some view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(CurrentFragmentTagEvent event) {

        if (event != null) {
            // POSTING mode runs this on the posting thread before post returns, so the tag is
            // already updated when the poster carries on.
            currentFragmentTag = event.getTag();
        }
    }

    private void openLogInFragment() {

        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved, for example when the event arrives late. The cost is that this change may not be
        // restored after recreation.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.intro_fragment_container, LogInFragment.newInstance(), "log_in_ft")
                .commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CloseSplashFragmentEvent event) {

        // A stored id other than 0 sends the user straight home. Otherwise the splash is removed
        // and the login fragment is added to the same container.
        if (new MSharedPreferences(this, "obtevik_shared_prefs").getInt("id") != 0) {
            openHomeActivity();
        } else {
            closeFragmentByTag("splash_ft");

            openLogInFragment();
        }
    }

    private void closeFragmentByTag(String fragmentTag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        // If no fragment carries the tag, nothing happens.
        if (fragment != null) {

            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(OpenHomeActivityEvent event) {

        // Also runs in POSTING mode, so the preference writes happen on whichever thread posted
        // the event.
        if (event != null) {
            LoginResponseData loginResponseData = event.getLoginResponseData();
            if (loginResponseData != null) {

                storeUserData(
                        loginResponseData.getLogged_in_user(),
                        loginResponseData.getRefreshPeriod(),
                        loginResponseData.getSalesValueRestriction(),
                        loginResponseData.getSecretCode()
                );
                isLocalDataStored(true);
            } else {
                isLocalDataStored(false);
            }
        }
    }

    private void storeUserData(final User user, final int refreshPeriod, final double salesValueRestriction, final String secretCode) {

        // Writes nothing when user is null; the caller goes on to isLocalDataStored(true) either
        // way.
        if (user != null) {
            MSharedPreferences sharedPreferences = new MSharedPreferences(this, "obtevik_shared_prefs");
            sharedPreferences.putInt("id", user.getId());
            sharedPreferences.putString("first_name", user.getFirstName());
            sharedPreferences.putString("last_name", user.getLastName());
            sharedPreferences.putString("email", user.getEmail());
            sharedPreferences.putString("mobile", user.getMobile());
            // The value is turned into its decimal text and parsed back as a float; for example,
            // 1500.0 becomes "1500.0" and then 1500.0f.
            sharedPreferences.putFloat("debit_limit", Float.parseFloat(String.valueOf(user.getDebitLimit())));
            sharedPreferences.putFloat("actual_debit", Float.parseFloat(String.valueOf(user.getActualDebit())));
            // The email is stored twice, under "email" and under "last_email".
            sharedPreferences.putString("last_email", user.getEmail());
            sharedPreferences.putInt("sector_id", user.getSectorId());
            sharedPreferences.putInt("type", user.getType());
            sharedPreferences.putInt("supervisor_id", user.getSupervisorId());
            sharedPreferences.putString("status", user.getStatus());
            sharedPreferences.putInt("status_id", user.getStatusId());
            sharedPreferences.putInt("refresh_period", refreshPeriod);
            // Stored as text rather than a number; for example, 2500.5 is saved as "2500.5".
            sharedPreferences.putString("sales_value_restriction", String.valueOf(salesValueRestriction));
            sharedPreferences.putString("secret_code", secretCode);
        }
    }

    private void isLocalDataStored(boolean storeStatus) {

        if (storeStatus) {

            // Success is posted before the delay, so subscribers hear about it before HomeActivity
            // starts.
            EventBus.getDefault().post(new LoginStatusEvent(true));

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        Log.i("bbd_log_tag", "IntroActivity thread Exception: " + e.toString());
                    } finally {
                        // Runs in finally, so HomeActivity opens even if the 500 ms sleep is
                        // interrupted.
                        openHomeActivity();
                    }
                }
            };

            thread.start();
        } else {
            // The store is emptied before failure is reported, so the store is cleared when
            // LoginStatusEvent(false) arrives.
            clearSharedPreferences();
            EventBus.getDefault().post(new LoginStatusEvent(false));
        }
    }

    private void clearSharedPreferences() {

        MSharedPreferences sharedPreferences = new MSharedPreferences(this, "obtevik_shared_prefs");
        sharedPreferences.clear();
    }

    private void openHomeActivity() {

        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK starts HomeActivity in a fresh task and removes this
        // activity, so back does not return to the intro screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
