/*
 * Shows a list of meeting offers, each row with its 1-based number, product name and price, and
 * lets a row be marked for deletion with a timed undo. pendingRemoval adds the item to
 * itemsPendingRemoval, redraws the row in its undo layout and posts a runnable that calls remove
 * after PENDING_REMOVAL_TIMEOUT. Pressing undo cancels that runnable and redraws the row normally.
 * Product names come from a map set through setProductHashMap, keyed by each item's product id.
 * Both add and remove post a CheckRecyclerViewEvent on the default EventBus.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.models.api.MeetingDetails;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MeetingOfferAdapter extends RecyclerView.Adapter<MeetingOfferAdapter.MeetingOfferViewHolder>{

    /**
     * The constructor replaces this list with the caller's own list, not a copy, so add and remove
     * change the caller's list as well.
     */
    private ArrayList<MeetingDetails> itemsList = new ArrayList<>();

    /**
     * Items whose row currently shows the undo layout. Membership is tested with
     * MeetingDetails.equals, and the same objects key pendingRunnables.
     */
    private ArrayList<MeetingDetails> itemsPendingRemoval = new ArrayList<>();
    //handler for running delayed runnables
    private Handler handler = new Handler();
    //pending runnables hashmap
    private HashMap<MeetingDetails, Runnable> pendingRunnables = new HashMap<>();
    //time to deletion
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec

    /**
     * Assigned by each view holder's constructor from its inflated view, so it is set before
     * onBindViewHolder first uses it for colors and strings.
     */
    private Context mContext;

    /**
     * Starts empty, so until setProductHashMap is called every row shows the not-specified label
     * instead of a product name.
     */
    private HashMap<Integer, Product> productHashMap = new HashMap<>();

    public MeetingOfferAdapter(ArrayList<MeetingDetails> itemsList) {
        this.itemsList = itemsList;
    }

    @Override
    public MeetingOfferAdapter.MeetingOfferViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_meeting_offer, parent, false);

        MeetingOfferAdapter.MeetingOfferViewHolder mo = new MeetingOfferAdapter.MeetingOfferViewHolder(view);

        return mo;
    }

    @Override
    public void onBindViewHolder(final MeetingOfferAdapter.MeetingOfferViewHolder holder, final int position) {

        // Both states use the same layout, and the visibility of normalRow and undoRow decides
        // which one shows. Each branch resets background, visibility and listener because holders
        // are recycled between items.
        final MeetingDetails meetingDetailsObject = itemsList.get(position);

        // Null when the map has no entry for this product id, which the normal branch shows as the
        // not-specified label.
        Product product = productHashMap.get(meetingDetailsObject.getProductId());

        if(itemsPendingRemoval.contains(meetingDetailsObject)){
            //show undo state, mark the item as being removed

            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_A700));

            holder.normalRow.setVisibility(View.GONE);
            holder.undoRow.setVisibility(View.VISIBLE);

            // The click cancels the delayed removal, forgets the item as pending and redraws its
            // row. It finds the row with indexOf because the bound position can be stale once rows
            // above it have been removed.
            holder.undoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //user wants to undo the removal, remove the item
                    //from the pending list
                    Runnable pendingRemovalRunnable = pendingRunnables.get(meetingDetailsObject);
                    pendingRunnables.remove(meetingDetailsObject);
                    if(pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                    itemsPendingRemoval.remove(meetingDetailsObject);
                    //this will redraw row in normal state
                    notifyItemChanged(itemsList.indexOf(meetingDetailsObject));

                }
            });
        }else{
            //show normal state

            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.normalRow.setVisibility(View.VISIBLE);
            holder.undoRow.setVisibility(View.GONE);
            // Clears any undo handler left from an earlier binding of this recycled holder.
            holder.undoBtn.setOnClickListener(null);

            // Numbering is 1-based: position 0 shows "1." and position 4 shows "5.".
            holder.tvPosition.setText(String.valueOf(position+1)+".");

            if(product != null) {
                holder.tvProduct.setText(product.getName());
            }else{
                holder.tvProduct.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
            }

                // The formatted amount has the currency label string appended directly after it.
                holder.tvPrice.setText(ObtevikEngine.formatAmount(meetingDetailsObject.getProductPrice())+mContext.getResources().getString(R.string.global_currency_label));

        }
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

    public class MeetingOfferViewHolder extends RecyclerView.ViewHolder{

        TextView tvPosition;
        TextView tvProduct;
        TextView tvPrice;

        TextView undoBtn;

        LinearLayout normalRow;
        LinearLayout undoRow;

        public MeetingOfferViewHolder(View view) {
            super(view);

            undoRow = (LinearLayout) view.findViewById(R.id.singleMeetingOfferUndo);
            undoBtn = (TextView) view.findViewById(R.id.undoBtn);

            normalRow = (LinearLayout) view.findViewById(R.id.singleMeetingOfferNormal);

            tvPosition = (TextView) view.findViewById(R.id.meetingOfferPosition);
            tvProduct = (TextView) view.findViewById(R.id.meetingOfferProduct);
            tvPrice = (TextView) view.findViewById(R.id.meetingOfferPrice);

            mContext = view.getContext();
        }
    }

    /**
     * Does nothing if the item is already pending, so a second request for the same row posts no
     * second runnable. Otherwise the runnable fires 3000 ms later on the Looper of the thread that
     * built the adapter, because the handler was created there with no arguments. It looks the
     * item up with indexOf at that moment, because earlier rows may have been removed meanwhile.
     */
    public void pendingRemoval(int position) {
        final MeetingDetails data = itemsList.get(position);
        if (!itemsPendingRemoval.contains(data)) {
            itemsPendingRemoval.add(data);
            //this will redraw row in "undo" state
            notifyItemChanged(position);
            //let's create, store and post a runnable to remove the data
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    remove(itemsList.indexOf(data));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            // Stored so the undo click can find and cancel exactly this runnable.
            pendingRunnables.put(data, pendingRemovalRunnable);
        }
    }

    public void add(MeetingDetails data) {
        itemsList.add(data);
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
        // The new item is appended last, so its index is size minus one. For example, a list of 3
        // grows to 4 and index 3 is announced.
        notifyItemInserted(itemsList.size() - 1);
    }

    /**
     * Reached from the runnable posted by pendingRemoval. It drops the item from both lists and
     * announces the removal.
     */
    private void remove(int position) {
        MeetingDetails data = itemsList.get(position);
        if (itemsPendingRemoval.contains(data)) {
            itemsPendingRemoval.remove(data);
        }
        if (itemsList.contains(data)) {
            itemsList.remove(position);
            EventBus.getDefault().post(new CheckRecyclerViewEvent());
            notifyItemRemoved(position);

            // Rebinding every row refreshes the position numbers. Without it, rows below the
            // removed one would keep numbers shifted by one.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Positions at or past the end of the list report false rather than throwing.
     */
    public boolean isPendingRemoval(int position) {
        if(position < itemsList.size()) {
            MeetingDetails data = itemsList.get(position);
            return itemsPendingRemoval.contains(data);
        }else{
            return false;
        }
    }

    /**
     * Keeps the caller's map by reference. Rows already on screen show new names only when they
     * are rebound.
     */
    public void setProductHashMap(HashMap<Integer, Product> productHashMap) {
        this.productHashMap = productHashMap;
    }
}
