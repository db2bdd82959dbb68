/*
 * Lists marketing invoices as rows in alternating colours. Each row shows the client name,
 * delivery time, date, agent name and delivery status, all read directly from the
 * MarketingInvoice. Tapping a row posts an OpenMarketingInvoiceDetailsEvent carrying that invoice
 * on the default EventBus. The list is held by reference and is replaced through setItemsList or
 * extended through add, and both refresh every row.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.OpenMarketingInvoiceDetailsEvent;
import obtevik.al.bbd.data.models.api.MarketingInvoice;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * <code>MarketingInvoicesAdapter</code>
 */
public class MarketingInvoicesAdapter extends RecyclerView.Adapter<MarketingInvoicesAdapter.MarketingInvoicesViewHolder> {

    /**
     * Each ViewHolder constructor sets this, so it is ready before onBindViewHolder uses it for
     * date formatting and row colours.
     */
    private Context mContext;
    private ArrayList<MarketingInvoice> itemsList = new ArrayList<>();

    /**
     * Kept by reference, so the caller's later changes appear after a refresh.
     */
    public MarketingInvoicesAdapter(ArrayList<MarketingInvoice> itemsList ) {
        this.itemsList = itemsList;
    }

    /**
     * Replaces the current list and refreshes the view
     * @param itemsList ArrayList to reference with the Model
     */
    public void setItemsList( ArrayList<MarketingInvoice> itemsList){
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Add an object to the current ArrayList
     * @param _inv Model
     */
    public void add(MarketingInvoice _inv){
        // Appends the invoice and rebinds every row instead of notifying a single insertion.
        itemsList.add(_inv);
        notifyDataSetChanged();
    }


    /**
     * Define the ViewHolder object
     */
    public class MarketingInvoicesViewHolder extends RecyclerView.ViewHolder{

        RelativeLayout row;

        TextView tvClientName;
        TextView tvTime;
        TextView tvDate;
        TextView tvAgentName;
        TextView tvDeliveryStatus;

        MarketingInvoicesViewHolder(View itemView) {
            super(itemView);
            row = (RelativeLayout)itemView.findViewById(R.id.singleInvoice);

            tvClientName = (TextView)itemView.findViewById(R.id.invoiceClientName);
            tvTime = (TextView)itemView.findViewById(R.id.invoiceTime);
            tvDate = (TextView)itemView.findViewById(R.id.invoiceDate);
            tvAgentName = (TextView)itemView.findViewById(R.id.invoiceAgentName);
            tvDeliveryStatus = (TextView)itemView.findViewById(R.id.invoiceDeliveryStatus);

            mContext = itemView.getContext();

        }
    }

    @Override
    public MarketingInvoicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_marketing_invoice, parent, false);
        return new MarketingInvoicesViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(MarketingInvoicesViewHolder holder, int position) {
        final MarketingInvoice invoiceObject = itemsList.get(position);

        // No database query is made here. The client name and delivery time come from fields on
        // the invoice itself.
        holder.tvClientName.setText( invoiceObject.getClientName() );
        holder.tvTime.setText( invoiceObject.getDeliveryTime() );
        // Uses the same date-formatting call, with the same format argument, as the other invoice
        // list.
        holder.tvDate.setText( ObtevikEngine.getDateToString( mContext, new DateTime(invoiceObject.getDate()), 1 ) );
        holder.tvAgentName.setText( invoiceObject.getAgentFullname() );
        // Next, even positions (0, 2, …) get cpb_white and odd positions get grey_100. Because the
        // colour follows the position, the full refresh after add keeps the alternation correct.
        holder.tvDeliveryStatus.setText( ObtevikEngine.getStatusString(invoiceObject.getDeliveryStatusId()) );

        // Setting alternate rows colors
        if((position % 2) == 0)
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cpb_white));
        else
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));

        // Each bind installs a new listener that captures the invoice bound at that moment, so a
        // recycled row opens the invoice it currently shows.
        holder.row.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenMarketingInvoiceDetailsEvent(invoiceObject) );

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        return (null != itemsList && itemsList.size() != 0) ? itemsList.size() : 0;
    }
}
