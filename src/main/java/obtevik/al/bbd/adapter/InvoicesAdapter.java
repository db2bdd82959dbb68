/*
 * Lists invoices as rows in alternating colours. Each row shows the client name, looked up in
 * Realm by client id, plus the formatted date and total, the payment and delivery status, and a
 * marker while the invoice is unsynced. Tapping a row posts an OpenInvoiceDetailsEvent with that
 * invoice on the default EventBus. Delivery users also see a time row taken from the first
 * delivery. Whether the user is a delivery user is read each time a ViewHolder is built.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.OpenInvoiceDetailsEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Delivery;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * <code>InvoicesAdapter</code>
 */
public class InvoicesAdapter extends RecyclerView.Adapter<InvoicesAdapter.InvoicesViewHolder> {

    /**
     * Each ViewHolder constructor sets this, so it is available once the first row is created and
     * before any bind.
     */
    private Context mContext;
    private ArrayList<Invoice> itemsList = new ArrayList<>();
    /**
     * Refreshed from ObtevikEngine.isDeliveryUser() every time a holder is constructed, and read
     * in onBindViewHolder.
     */
    private boolean isDeliveryInvoice = false;
    /**
     * Queried for the client on every bind. Realm instances are confined to their thread, so
     * binding must run on the thread that owns this instance.
     */
    private Realm realm;

    public InvoicesAdapter(ArrayList<Invoice> itemsList, Realm realm ) {
        this.itemsList = itemsList;
        this.realm = realm;
    }

    /**
     * Replaces the current list and refreshes the view
     * @param itemsList ArrayList to reference with the Model
     */
    public void setItemsList( ArrayList<Invoice> itemsList){
        // Replaces the list by reference and rebinds every row.
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Add an object to the current ArrayList
     * @param _inv Model
     */
    public void add(Invoice _inv){
        // Appends the invoice, then refreshes all rows instead of notifying a single insertion.
        itemsList.add(_inv);
        notifyDataSetChanged();
    }


    /**
     * Define the ViewHolder object
     */
    public class InvoicesViewHolder extends RecyclerView.ViewHolder{

        RelativeLayout row;

        TextView tvClientName;

        LinearLayout rowTime;
        TextView tvTime;

        TextView tvDate;
        TextView tvTotalAmount;
        TextView tvPaymentStatus;
        TextView tvDeliveryStatus;

        LinearLayout infoPop;

        InvoicesViewHolder(View itemView) {
            super(itemView);
            row = (RelativeLayout)itemView.findViewById(R.id.singleInvoice);

            tvClientName = (TextView)itemView.findViewById(R.id.invoiceClientName);

            rowTime = (LinearLayout) itemView.findViewById(R.id.singleInvoiceTime);
            tvTime = (TextView)itemView.findViewById(R.id.invoiceTime);

            tvDate = (TextView)itemView.findViewById(R.id.invoiceDate);
            tvTotalAmount = (TextView)itemView.findViewById(R.id.invoiceTotalAmount);
            tvPaymentStatus = (TextView)itemView.findViewById(R.id.invoicePaymentStatus);
            tvDeliveryStatus = (TextView)itemView.findViewById(R.id.invoiceDeliveryStatus);

            infoPop = (LinearLayout)itemView.findViewById(R.id.inactiveInfo);

            mContext = itemView.getContext();

            isDeliveryInvoice = ObtevikEngine.isDeliveryUser();

        }
    }

    @Override
    public InvoicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_invoice, parent, false);
        return new InvoicesViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(InvoicesViewHolder holder, int position) {
        final Invoice invoiceObject = itemsList.get(position);

        // Runs one database query per bind. A missing client falls back to the not-specified
        // label, so the row never keeps the previous invoice's name.
        Client client = realm.where(Client.class).equalTo("id", invoiceObject.getClientId()).findFirst();
        if(client != null)
            holder.tvClientName.setText( client.getName() );
        else
            holder.tvClientName.setText( String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)) );


        holder.tvDate.setText( ObtevikEngine.getDateToString( mContext, new DateTime(invoiceObject.getDate()), 1 ) );
        // The currency label is appended directly after the formatted amount, with no separator.
        holder.tvTotalAmount.setText( ObtevikEngine.formatAmount(invoiceObject.getValue()) + mContext.getResources().getString(R.string.global_currency_label) );

        holder.tvPaymentStatus.setText( ObtevikEngine.getStatusString(invoiceObject.getStatusId())  );
        // Further down, even positions (0, 2, …) get cpb_white and odd positions get grey_100. The
        // colour follows the position, not the invoice.
        holder.tvDeliveryStatus.setText( ObtevikEngine.getStatusString(invoiceObject.getDeliveryStatusId())  );

        // For delivery operators we show some extra info
        if( isDeliveryInvoice ){
            // Only delivery users see the time row. The time comes from the first delivery and is
            // set only when the invoice has at least one delivery; otherwise it is cleared, so a
            // recycled row shows no other invoice's time.
            holder.rowTime.setVisibility( View.VISIBLE );
            if( invoiceObject.getDeliveries() != null && invoiceObject.getDeliveries().size() > 0 ) {
                Delivery delivery = invoiceObject.getDeliveries().get(0);
                holder.tvTime.setText(delivery.getTime());
            } else {
                holder.tvTime.setText("");
            }
        }

        // The marker shows only while the invoice is unsynced. Both branches set visibility, so a
        // recycled row does not keep a stale marker.
        if( invoiceObject.isSync() )
            holder.infoPop.setVisibility( View.GONE );
        else
            holder.infoPop.setVisibility( View.VISIBLE );


        // Setting alternate rows colors
        if((position % 2) == 0)
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cpb_white));
        else
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));

        // Each bind installs a new listener that captures the invoice now bound, so a recycled row
        // opens the invoice it currently shows. The -1 is passed through as the event's second
        // argument.
        holder.row.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenInvoiceDetailsEvent(invoiceObject, -1) );

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero rows.
        return (null != itemsList && itemsList.size() != 0) ? itemsList.size() : 0;
    }
}
