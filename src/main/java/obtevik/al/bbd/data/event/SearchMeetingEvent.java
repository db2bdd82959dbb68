/*
 * Carries meeting search criteria: a client id, Joda-Time start and end DateTime values, and a
 * showToday flag. All four are set only by the constructor. The dates are stored as given,
 * including null, and are not checked for order.
 */
package obtevik.al.bbd.data.event;

import org.joda.time.DateTime;

public class SearchMeetingEvent {
    private int clientId;
    private DateTime startDate, endDate;
    private boolean showToday;

    public SearchMeetingEvent(int clientId, DateTime startDate, DateTime endDate, boolean showToday) {
        this.clientId = clientId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.showToday = showToday;
    }

    public int getClientId() {
        return clientId;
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
