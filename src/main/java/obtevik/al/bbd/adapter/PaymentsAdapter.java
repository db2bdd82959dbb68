/*
 * Lists InvoicePayment records on alternating white and grey rows. Each row shows the date, the
 * user's full name, the amount with the currency label, the payment method and the notes. The data
 * lives in a RealmList that the adapter holds by reference. setItemsList swaps that list and add
 * appends to it, each followed by a full redraw.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.models.api.InvoicePayment;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.RealmList;

import org.joda.time.DateTime;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentsViewHolder>{

    /**
     * The constructor keeps the caller's RealmList, not a copy. If that list is managed by Realm,
     * add must run inside a write transaction, as Realm requires for any change to managed data.
     */
    private RealmList<InvoicePayment> itemsList = new RealmList<>();

    /**
     * Set by each view holder's constructor from its inflated view, before any row is bound.
     */
    private Context mContext;

    public PaymentsAdapter(RealmList<InvoicePayment> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(RealmList<InvoicePayment> itemsList) {

        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(InvoicePayment payment){

        itemsList.add(payment);
        // A full redraw keeps the alternating row colors right after the append.
        notifyDataSetChanged();
    }

    @Override
    public PaymentsAdapter.PaymentsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_payment, parent, false);

        PaymentsAdapter.PaymentsViewHolder mi = new PaymentsAdapter.PaymentsViewHolder(view);

        return mi;
    }

    @Override
    public void onBindViewHolder(final PaymentsAdapter.PaymentsViewHolder holder, int position) {

        final InvoicePayment paymentObject = itemsList.get(position);

        DateTime dt = new DateTime(paymentObject.getDate());
        // The payment date is wrapped in a Joda DateTime and formatted by
        // ObtevikEngine.getDateToString with mode 1.
        holder.tvDate.setText(ObtevikEngine.getDateToString(mContext, dt, 1));

        holder.tvUser.setText(paymentObject.getUserFullname());

        // The formatted amount has the currency label string appended directly after it.
        holder.tvAmount.setText(ObtevikEngine.formatAmount(paymentObject.getAmount())+mContext.getResources().getString(R.string.global_currency_label));

        holder.tvPaymentMethod.setText(paymentObject.getPaymentMethod());

        String notes = paymentObject.getNotes();
        // Null notes and empty notes both show the empty-value label.
        if(notes != null && !notes.equalsIgnoreCase("")) {
            holder.tvNote.setText(notes);
        }else{
            holder.tvNote.setText(String.valueOf(mContext.getResources().getString(R.string.global_empty_value)));
        }

        // Even positions are white and odd ones grey, e.g. rows 0 and 2 white, row 1 grey.
        if(position%2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0 rows.
        if(itemsList != null && itemsList.size() != 0){
            return itemsList.size();
        }else{
            return 0;
        }
    }

    public class PaymentsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout row;

        TextView tvDate;
        TextView tvUser;
        TextView tvAmount;
        TextView tvPaymentMethod;
        TextView tvNote;

        PaymentsViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singlePayment);
            tvDate = (TextView) view.findViewById(R.id.paymentDate);
            tvUser = (TextView) view.findViewById(R.id.paymentUser);
            tvAmount = (TextView) view.findViewById(R.id.paymentAmount);
            tvPaymentMethod = (TextView) view.findViewById(R.id.paymentPaymentMethod);
            tvNote = (TextView) view.findViewById(R.id.paymentNote);

            mContext = view.getContext();
        }
    }
}
