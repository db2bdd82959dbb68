/*
 * Realm-stored payment with a method string, an amount, a date, notes, an invoice id, and the
 * paying user's id and full name. Reads and writes differ by field: id and userId can only be set,
 * userFullname and notes can only be read, and invoiceId has no accessor, so this class can
 * neither set nor read the invoice link.
 */
package obtevik.al.bbd.data.models.api;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class InvoicePayment extends RealmObject {

    @PrimaryKey
    private int id;
    private String paymentMethod;
    private double amount;
    private int userId;
    private String userFullname;
    private Date date;
    private String notes;
    private int invoiceId;

    public void setId(int id) {
        this.id = id;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }
}
