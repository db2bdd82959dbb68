/*
 * Carries a floating action button mode plus a flag saying whether that button should be shown or
 * hidden.
 */
package obtevik.al.bbd.data.event;

public class ShowHideFabEvent {
    private int fabMode;
    private boolean needsToBeShown;

    public ShowHideFabEvent(int fabMode, boolean needsToBeShown) {
        this.fabMode = fabMode;
        this.needsToBeShown = needsToBeShown;
    }

    public boolean isNeedsToBeShown() {
        return needsToBeShown;
    }

    public int getFabMode() {
        return fabMode;
    }
}
