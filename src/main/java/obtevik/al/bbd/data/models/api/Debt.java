/*
 * Realm-stored debt entry keyed by id, recording an invoice number, an outstanding amount, the
 * client's id and name, a user's full name and a sort date. Every field can be written through a
 * setter, and every field except clientId can be read back.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Debt extends RealmObject {

    @PrimaryKey
    private int id;
    private String invoiceNo;
    private double debt;
    private String clientName;
    private Date sortDate;
    /**
     * Write-only: there is no getClientId, so the client link can be stored but not read through
     * this class.
     */
    private int clientId;
    private String userFullname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public double getDebt() {
        return debt;
    }

    public void setDebt(double debt) {
        this.debt = debt;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Date getSortDate() {
        return sortDate;
    }

    public void setSortDate(Date sortDate) {
        this.sortDate = sortDate;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public void setUserFullname(String userFullname) {
        this.userFullname = userFullname;
    }
}
