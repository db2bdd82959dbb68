/*
 * Plain holder of the latest Invoice, Repair and Meeting plus a Performance summary; it has
 * getters only, and each value stays null unless filled from outside.
 */
package obtevik.al.bbd.data.models.api;

public class LastActivity {

    private Invoice lastInvoice;
    private Repair lastRepair;
    private Meeting lastMeeting;
    private Performance performance;

    public Invoice getLastInvoice() {
        return lastInvoice;
    }

    public Repair getLastRepair() {
        return lastRepair;
    }

    public Meeting getLastMeeting() {
        return lastMeeting;
    }

    public Performance getPerformance() {
        return performance;
    }
}
