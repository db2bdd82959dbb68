/*
 * Lists inventory items with a product name, an initial amount and a sold amount, both amounts
 * passed through ObtevikEngine.formatAmount. Rows alternate white and grey. A tap posts
 * ShowInventoryItemInfoEvent carrying the whole item on the default EventBus. The passed list is
 * held by reference, and add and setItemsList both redraw every row.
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
import obtevik.al.bbd.data.event.ShowInventoryItemInfoEvent;
import obtevik.al.bbd.data.models.app.CustomInventoryItem;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class InventoryItemsAdapter extends RecyclerView.Adapter<InventoryItemsAdapter.InventoryItemsViewHolder> {

    private Context mContext;
    /**
     * The constructor always replaces this default, so a null argument leaves the list null and
     * getItemCount reports zero.
     */
    private ArrayList<CustomInventoryItem> itemsList = new ArrayList<>();

    public class InventoryItemsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;

        TextView tvProductName;
        TextView tvInitialAmount;
        TextView tvSoldAmount;

        InventoryItemsViewHolder(View view) {

            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleInventoryItem);

            tvProductName = (TextView) view.findViewById(R.id.productName);
            tvInitialAmount = (TextView) view.findViewById(R.id.initialAmount);
            tvSoldAmount = (TextView) view.findViewById(R.id.soldAmount);

            mContext = view.getContext();
        }

    }

    public InventoryItemsAdapter(ArrayList<CustomInventoryItem> itemsList) {

        this.itemsList = itemsList;
    }


    /**
     * Swaps the list reference; later changes the caller makes to the old list no longer reach the
     * adapter.
     */
    public void setItemsList(ArrayList<CustomInventoryItem> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Appends to the held list, which is the caller's own, so the item shows up there too.
     */
    public void add(CustomInventoryItem inventoryItem) {
        itemsList.add(inventoryItem);
        notifyDataSetChanged();
    }

    @Override
    public InventoryItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_inventory_item, viewGroup, false);
        return new InventoryItemsViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(final InventoryItemsViewHolder holder, final int position) {

        // Final so the click listener captures the item bound to this row.
        final CustomInventoryItem customInventoryItemObject = itemsList.get(position);

        holder.tvProductName.setText(customInventoryItemObject.getName());
        // Both amounts go through the same formatter, so the two columns share one number format.
        holder.tvInitialAmount.setText(ObtevikEngine.formatAmount(customInventoryItemObject.getInitialAmount()));
        holder.tvSoldAmount.setText(ObtevikEngine.formatAmount(customInventoryItemObject.getSoldAmount()));

        // Even positions are white and odd ones grey_100.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the item object itself, so receivers get the same instance the
                // adapter holds.
                EventBus.getDefault().post(new ShowInventoryItemInfoEvent(customInventoryItemObject));
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if (itemsList == null || itemsList.size() == 0) {
            return 0;
        } else {
            return itemsList.size();
        }
    }
}
