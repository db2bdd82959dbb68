/*
 * Shows repairs as striped rows with client name, start date and time, machine name and an
 * indicator for repairs not yet synced, and posts an OpenRepairDetailsEvent with the repair when a
 * row is tapped. The client and machine are looked up by id in the supplied Realm on every bind,
 * so that Realm must stay open for as long as the adapter binds rows. The context for strings and
 * colours is stored on the adapter by each view holder constructor.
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
import obtevik.al.bbd.data.event.OpenRepairDetailsEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ExpressMachine;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class RepairsAdapter extends RecyclerView.Adapter<RepairsAdapter.RepairsViewHolder> {

    private ArrayList<Repair> itemsList = new ArrayList<>();
    private Context mContext;
    /**
     * Used for synchronous queries during binding; the adapter never opens or closes it.
     */
    private Realm realm;

    public RepairsAdapter(ArrayList<Repair> itemsList, Realm realm) {
        this.itemsList = itemsList;
        this.realm = realm;
    }

    public void setItemsList(ArrayList<Repair> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Repair repair){
        itemsList.add(repair);
        notifyDataSetChanged();
    }

    @Override
    public RepairsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_repair, parent, false);
        return new RepairsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RepairsViewHolder holder, int position) {
        final Repair repairObject = itemsList.get(position);

        // findFirst returns null when no client or machine has the stored id, and that case falls
        // through to the not-specified label below.
        Client client = realm.where(Client.class).equalTo("id", repairObject.getClientId()).findFirst();
        ExpressMachine expressMachine = realm.where(ExpressMachine.class).equalTo("id", repairObject.getExpressId()).findFirst();

        if (client != null){
            holder.tvClientName.setText(client.getName());
        }else{
            holder.tvClientName.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }
        // Date and time both come from the same start date value wrapped in a Joda DateTime, and
        // ObtevikEngine does the formatting.
        holder.tvDate.setText(ObtevikEngine.getDateToString(mContext, new DateTime(repairObject.getStartDate()), 1));
        holder.tvTime.setText(ObtevikEngine.getTimeFromDate(new DateTime(repairObject.getStartDate())));
        if (expressMachine != null){
            holder.tvMachine.setText(expressMachine.getName());
        }else{
            holder.tvMachine.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }

        // An unsynced repair shows the inactive info block, and a synced one hides it with GONE so
        // it takes no space in the row.
        if ( repairObject.isSync() ){
            holder.infoPop.setVisibility(View.GONE);
        }else{
            holder.infoPop.setVisibility(View.VISIBLE);
        }

        // Even positions are white and odd ones grey_100, so position 0 is white and position 1
        // grey.
        if (position % 2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenRepairDetailsEvent(repairObject));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        if (itemsList != null && itemsList.size() != 0)
            return itemsList.size();
        else
            return 0;
    }

    public class RepairsViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout row;
        TextView tvClientName;
        TextView tvDate;
        TextView tvTime;
        TextView tvMachine;
        LinearLayout infoPop;

        RepairsViewHolder(View view) {
            super(view);

            row = (RelativeLayout) view.findViewById(R.id.singleRepair);
            tvClientName = (TextView) view.findViewById(R.id.repairClient);
            tvDate = (TextView) view.findViewById(R.id.repairStartDate);
            tvTime = (TextView) view.findViewById(R.id.repairStartTime);
            tvMachine = (TextView) view.findViewById(R.id.repairMachine);
            infoPop = (LinearLayout) view.findViewById(R.id.inactiveInfo);

            mContext = view.getContext();
        }
    }
}
