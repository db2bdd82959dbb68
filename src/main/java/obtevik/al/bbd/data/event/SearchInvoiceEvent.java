/*
 * Carries invoice search criteria: client and agent ids, Joda-Time start and end DateTime values,
 * and a showToday flag. All five are set only by the constructor and read through getters. The
 * dates are stored as given, including null, and are not checked for order.
 */
package obtevik.al.bbd.data.event;

import org.joda.time.DateTime;

public class SearchInvoiceEvent {
    private int clientId, agentId;
    private DateTime startDate, endDate;
    private boolean showToday;

    public SearchInvoiceEvent(int clientId, int agentId, DateTime startDate, DateTime endDate, boolean showToday) {
        this.clientId = clientId;
        this.agentId = agentId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.showToday = showToday;
    }

    public int getClientId() {
        return clientId;
    }

    public int getAgentId() {
        return agentId;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public boolean isShowToday() {
        return showToday;
    }
}
