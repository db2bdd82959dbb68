/*
 * Carries a fragment tag, a toolbar title and a selected tab index, bundled so a receiver gets all
 * three in one event. The values are stored as given and exposed through getters.
 */
package obtevik.al.bbd.data.event;

public class SetFragmentTagEvent {
    private String fragmentTag;
    private String toolbarTitle;
    private int selectedTabIndex;

    public SetFragmentTagEvent(String fragmentTag, String toolbarTitle, int selectedTabIndex) {
        this.fragmentTag = fragmentTag;
        this.toolbarTitle = toolbarTitle;
        this.selectedTabIndex = selectedTabIndex;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }
}
