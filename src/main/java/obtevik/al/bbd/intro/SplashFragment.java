/*
 * Shows the splash layout and posts its tag on each resume. It then schedules
 * CloseSplashFragmentEvent for 1500 ms later. onPause removes that pending post, so leaving the
 * screen early sends nothing. Every resume restarts the full delay.
 */
package obtevik.al.bbd.intro;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CloseSplashFragmentEvent;
import obtevik.al.bbd.data.event.CurrentFragmentTagEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the app's name for a moment, then asks IntroActivity to decide between login and home.
 */
public class SplashFragment extends Fragment {

    //VARIABLES.
    private Handler handler = new Handler();
    /**
     * Kept as a field so that onPause can remove the very Runnable that onResume posted.
     */
    private Runnable closeSplash = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new CloseSplashFragmentEvent());
        }
    };

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().post(new CurrentFragmentTagEvent("splash_ft"));
        handler.postDelayed(closeSplash, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(closeSplash);
    }
}
