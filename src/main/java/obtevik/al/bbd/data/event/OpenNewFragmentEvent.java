package obtevik.al.bbd.data.event;

import android.support.v4.app.Fragment;

/**
 * Carries a fragment, already configured through its setters, for the home screen to show.
 */
public class OpenNewFragmentEvent {
    private Fragment fragment;

    public OpenNewFragmentEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
