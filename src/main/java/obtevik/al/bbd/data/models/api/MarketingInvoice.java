/*
 * Plain, non-Realm, read-only view of a marketing invoice: client and agent names, a date and a
 * separate sortDate, a delivery time String with a delivery status id, notes, and MarketingDetail
 * lines.
 */
package obtevik.al.bbd.data.models.api;

import java.util.ArrayList;
import java.util.Date;

public class MarketingInvoice {

    private String clientName;
    private String agentFullname;
    private Date date;
    private Date sortDate;
    private String deliveryTime;
    private int deliveryStatusId;
    private String notes;
    private ArrayList<MarketingDetail> details;

    public String getClientName() {
        return clientName;
    }

    public String getAgentFullname() {
        return agentFullname;
    }

    public Date getDate() {
        return date;
    }

    public Date getSortDate() {
        return sortDate;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public int getDeliveryStatusId() {
        return deliveryStatusId;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Returns the same ArrayList instance, not a copy, so any change a caller makes to it shows in
     * this object.
     */
    public ArrayList<MarketingDetail> getDetails() {
        return details;
    }
}
