/*
 * Carries three int selections: a user, a client and an online client. All three are passed
 * together to the constructor, so a sender must supply a value for each one.
 */
package obtevik.al.bbd.data.event;

public class SetLastActivitySelectedUserOrClientEvent {
    private int selectedUser;
    private int selectedClient;
    private int selectedClientOnline;

    public SetLastActivitySelectedUserOrClientEvent(int selectedUser, int selectedClient, int selectedClientOnline) {
        this.selectedUser = selectedUser;
        this.selectedClient = selectedClient;
        this.selectedClientOnline = selectedClientOnline;
    }

    public int getSelectedUser() {
        return selectedUser;
    }

    public int getSelectedClient() {
        return selectedClient;
    }

    public int getSelectedClientOnline() {
        return selectedClientOnline;
    }
}
