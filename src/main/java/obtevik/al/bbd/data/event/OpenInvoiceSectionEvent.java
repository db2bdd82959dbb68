/*
 * Carries the int index of the tab to select in the invoice section.
 */
package obtevik.al.bbd.data.event;

public class OpenInvoiceSectionEvent {
    private int tabSelected;

    public OpenInvoiceSectionEvent(int tabSelected) {
        this.tabSelected = tabSelected;
    }

    public int getTabSelected() {
        return tabSelected;
    }
}
