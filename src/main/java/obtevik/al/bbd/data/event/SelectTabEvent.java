/*
 * Carries the int index of a tab to select.
 */
package obtevik.al.bbd.data.event;

public class SelectTabEvent {
    private int tabIndex;

    public SelectTabEvent(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
