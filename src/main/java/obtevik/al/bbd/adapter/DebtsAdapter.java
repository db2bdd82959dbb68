/*
 * Shows debts in a RecyclerView. Each row shows the user's full name, the client name, the invoice
 * number, the debt amount followed by the currency label, and a date formatted by ObtevikEngine
 * from the debt's sort date. Rows alternate white and grey. A tap posts OpenInvoiceDetailsEvent
 * with null as its first argument and the debt id as its second on the default EventBus.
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
import obtevik.al.bbd.data.event.OpenInvoiceDetailsEvent;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class DebtsAdapter extends RecyclerView.Adapter<DebtsAdapter.DebtsViewHolder> {

    private Context mContext;
    /**
     * The constructor always overwrites this default, so a null argument leaves the list null and
     * getItemCount reports zero.
     */
    private ArrayList<Debt> itemsList = new ArrayList<>();

    public class DebtsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout row;

        TextView tvUserName;
        TextView tvClientName;
        TextView tvInvoiceNo;
        TextView tvAmount;
        TextView tvDate;

        DebtsViewHolder(View view){

            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleDebt);

            tvUserName = (TextView) view.findViewById(R.id.debtUserName);
            tvClientName = (TextView) view.findViewById(R.id.debtClientName);
            tvInvoiceNo = (TextView) view.findViewById(R.id.debtInvoiceNo);
            tvAmount = (TextView) view.findViewById(R.id.debtAmount);
            tvDate = (TextView) view.findViewById(R.id.debtDate);

            mContext = view.getContext();
        }

    }

    public DebtsAdapter(ArrayList<Debt> itemsList){

        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<Debt> itemsList){
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Appends to the list the adapter holds, which is the caller's own, and redraws all rows.
     */
    public void add(Debt debt){
        itemsList.add(debt);
        notifyDataSetChanged();
    }

    @Override
    public DebtsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_debt, viewGroup, false);
        return new DebtsViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(DebtsViewHolder holder, final int position) {

        final Debt debtObject = itemsList.get(position);

        holder.tvUserName.setText(debtObject.getUserFullname());
        holder.tvClientName.setText(debtObject.getClientName());
        holder.tvInvoiceNo.setText(debtObject.getInvoiceNo());
        // The currency label is appended with no separator, so the amount text and label run
        // together.
        holder.tvAmount.setText(String.valueOf(debtObject.getDebt())
                + mContext.getResources().getString(R.string.global_currency_label));
        // The sort date is wrapped in a Joda DateTime before it is passed to the shared formatter.
        holder.tvDate.setText(ObtevikEngine.getDateToString(mContext, new DateTime(debtObject.getSortDate()), 1));

        // Even positions are white and odd ones grey_100.
        if(position % 2 == 0) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is read from the debt captured at bind time, so a recycled row opens the
                // debt it currently shows.
                EventBus.getDefault().post(new OpenInvoiceDetailsEvent(null, debtObject.getId()));
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if(itemsList == null || itemsList.size() == 0){
            return 0;
        }else{
            return itemsList.size();
        }
    }
}
