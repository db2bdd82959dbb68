/*
 * Carries an int mode value for showing the floating action button.
 */
package obtevik.al.bbd.data.event;

public class ShowFABEvent {
    int fabMode;

    public ShowFABEvent(int fabMode) {
        this.fabMode = fabMode;
    }

    public int getFabMode() {
        return fabMode;
    }
}
