/*
 * Shows clients in a RecyclerView in one of two modes fixed at construction. In compact mode each
 * client is checked with ObtevikEngine.isClientOk, a failing client gets a red background, and a
 * tap posts ChooseClientEvent with the client and that result. In expanded mode the row also shows
 * contact name, mobile and address, an info panel appears for clients not yet synced, and a tap
 * posts OpenClientDetailsEvent with the id. When isUserRoute is also set, clients not yet visited
 * are shaded a darker red.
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
import obtevik.al.bbd.data.event.ChooseClientEvent;
import obtevik.al.bbd.data.event.OpenClientDetailsEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ClientsAdapter extends RecyclerView.Adapter<ClientsAdapter.ClientsViewHolder> {

    private Context mContext;
    private ArrayList<Client> itemsList;
    /**
     * Chooses compact or expanded rows, whether clients are checked, and which event a tap posts.
     */
    private boolean expanded;
    /**
     * Read only in expanded mode, where it turns on the not-visited colouring.
     */
    private boolean isUserRoute;

    public ClientsAdapter(ArrayList<Client> itemsList, boolean expanded, boolean isUserRoute) {

        this.itemsList = itemsList;
        this.expanded = expanded;
        this.isUserRoute = isUserRoute;
    }

    public void setItemsList(ArrayList<Client> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Appends to the caller's list, which the adapter holds by reference, and redraws all rows.
     */
    public void add(Client client) {
        itemsList.add(client);
        notifyDataSetChanged();
    }

    @Override
    public ClientsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_client, viewGroup, false);
        return new ClientsViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(final ClientsViewHolder holder, final int position) {

        final Client clientObject = itemsList.get(position);

        final int clientId = clientObject.getId();

        // Final so the click listener can pass the same result that chose the row colour.
        final boolean isGood;

        // In expanded mode the check is skipped and every client counts as good.
        if (!expanded) {
            isGood = ObtevikEngine.isClientOk(clientObject);
        } else {
            isGood = true;
        }

        holder.tvClientName.setText(clientObject.getName());

        // Each visibility is set on both branches because holders are recycled and may carry state
        // from another row.
        if (expanded) {
            if(clientObject.isSync()){
                holder.infoPop.setVisibility(View.GONE);
            }
            else{
                holder.infoPop.setVisibility(View.VISIBLE);
            }
            holder.tvClientNameLabel.setVisibility(View.VISIBLE);
            holder.expandedClientData.setVisibility(View.VISIBLE);

            holder.tvClientContactName.setText(clientObject.getContactName());
            holder.tvClientMobile.setText(clientObject.getMobilePhone());
            // Joined as address, a comma and a space, then city.
            holder.tvClientAddress.setText(clientObject.getAddress() + ", " + clientObject.getCity());

        } else {
            holder.infoPop.setVisibility(View.GONE);
            holder.tvClientNameLabel.setVisibility(View.GONE);
            holder.expandedClientData.setVisibility(View.GONE);
        }

        // Set background color as per rules
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        // These branches override the stripe just set: in compact mode failing clients turn
        // red_100, and on an expanded route clients not yet visited turn red_200. For example, a
        // visited client at position 1 on an expanded route keeps grey_100.
        if (!expanded && !isGood) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_100));
        } else if(expanded && isUserRoute) {
            if (!clientObject.isVisited()) {
                holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_200));
            }
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanded rows open details by id; compact rows hand the chosen client and its
                // check result to the listener.
                if (expanded) {
                    EventBus.getDefault().post(new OpenClientDetailsEvent(clientId));

                } else {
                    EventBus.getDefault().post(new ChooseClientEvent(clientObject, isGood));
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if (itemsList == null || itemsList.size() == 0) {
            return 0;
        } else {
            return itemsList.size();
        }
    }

    public class ClientsViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout row;

        TextView tvClientNameLabel;
        TextView tvClientName;
        LinearLayout expandedClientData;
        TextView tvClientContactName;
        TextView tvClientMobile;
        TextView tvClientAddress;
        LinearLayout infoPop;

        ClientsViewHolder(View view) {

            super(view);

            row = (RelativeLayout) view.findViewById(R.id.singleClient);

            tvClientNameLabel = (TextView) view.findViewById(R.id.clientNameLabel);
            tvClientName = (TextView) view.findViewById(R.id.clientName);
            expandedClientData = (LinearLayout) view.findViewById(R.id.llExpandedClientData);
            tvClientContactName = (TextView) view.findViewById(R.id.clientContactName);
            tvClientMobile = (TextView) view.findViewById(R.id.clientMobile);
            tvClientAddress = (TextView) view.findViewById(R.id.clientAddress);
            // Panel made visible only in expanded mode for clients whose sync flag is false.
            infoPop = (LinearLayout) view.findViewById(R.id.inactiveInfo);
            // Every holder writes to the adapter's shared context field.
            mContext = view.getContext();
        }

    }
}
