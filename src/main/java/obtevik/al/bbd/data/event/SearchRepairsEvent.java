/*
 * Bundles a client id with a Joda-Time start and end for a repair search; the constructor stores
 * each argument unchanged, and the getters hand them back with no range or order check.
 */
package obtevik.al.bbd.data.event;

import org.joda.time.DateTime;

/**
 * Search criteria fixed at construction; either date may be null.
 */
public class SearchRepairsEvent {
    private int clientId;
    private DateTime startDate, endDate;

    public SearchRepairsEvent(int clientId, DateTime startDate, DateTime endDate) {
        this.clientId = clientId;
        this.startDate = startDate;
        this.endDate = endDate;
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
}
