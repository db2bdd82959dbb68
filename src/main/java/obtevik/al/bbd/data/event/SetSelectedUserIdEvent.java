/*
 * Carries the int id of the user to mark as selected.
 */
package obtevik.al.bbd.data.event;

public class SetSelectedUserIdEvent {
    private int selectedUserId;

    public SetSelectedUserIdEvent(int selectedUserId) {
        this.selectedUserId = selectedUserId;
    }

    public int getSelectedUserId() {
        return selectedUserId;
    }
}
