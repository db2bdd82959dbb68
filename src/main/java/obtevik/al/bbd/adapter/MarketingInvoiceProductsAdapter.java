/*
 * Shows the products of a marketing invoice as rows with a name and a quantity, resolving names
 * through a product map keyed by id, and supports a timed, undoable delete. pendingRemoval marks
 * an item, redraws its row as a red undo row and posts a Runnable on the Handler to run three
 * seconds later. Pressing undo before then cancels that Runnable and clears the mark. Otherwise
 * the Runnable removes the item at its current index. Adding or removing an item posts a
 * CheckRecyclerViewEvent on the default EventBus.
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
import obtevik.al.bbd.data.models.api.MarketingDetail;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MarketingInvoiceProductsAdapter extends RecyclerView.Adapter<MarketingInvoiceProductsAdapter.MarketingInvoiceProductsViewHolder>{

    /**
     * Each ViewHolder constructor assigns this. The undo-state colour in onBindViewHolder reads
     * it.
     */
    private Context mContext;
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec
    private ArrayList<MarketingDetail> itemsList = new ArrayList<>();
    /**
     * Holds items awaiting deletion. Membership is tested with contains, so it relies on
     * MarketingDetail equality. A row bound while its item is here shows the undo layout.
     */
    private ArrayList<MarketingDetail> itemsPendingRemoval = new ArrayList<>();
    /**
     * Keeps the Runnable posted for each item, so undo can pass that exact instance to
     * removeCallbacks.
     */
    private HashMap<MarketingDetail, Runnable> pendingRunnables = new HashMap<>();
    private HashMap<Integer, Product> productHashMap = new HashMap<>();
    /**
     * Bound to the Looper of the thread that constructs the adapter, so the delayed removals run
     * on that thread.
     */
    private Handler handler = new Handler();
    private boolean isSlidable;

    /**
     * Keeps the caller's ArrayList by reference, so add and remove change that list in place.
     */
    public MarketingInvoiceProductsAdapter(ArrayList<MarketingDetail> itemsList, boolean slide ) {
        this.itemsList = itemsList;
        this.isSlidable = slide;
    }

    /**
     * Define the ViewHolder object
     */
    public class MarketingInvoiceProductsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout undoRow;
        TextView undoBtn;

        LinearLayout normalRow;
        TextView tvName;
        TextView tvQTY;

        LinearLayout slideFlag;

        public MarketingInvoiceProductsViewHolder(View itemView) {
            super(itemView);

            // Undo row
            undoRow = (LinearLayout)itemView.findViewById(R.id.singleInvoiceProductUndo);
            undoBtn = (TextView)itemView.findViewById(R.id.undoBtn);

            // Normal row
            normalRow = (LinearLayout)itemView.findViewById(R.id.singleInvoiceProductNormal);
            tvName = (TextView)itemView.findViewById(R.id.invoiceProductName);
            tvQTY = (TextView)itemView.findViewById(R.id.invoiceProductQTY);

            slideFlag = (LinearLayout)itemView.findViewById(R.id.llSlideFlag);

            mContext = itemView.getContext();

        }
    }

    @Override
    public MarketingInvoiceProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_marketing_invoice_product, parent, false);
        return new MarketingInvoiceProductsViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final MarketingInvoiceProductsViewHolder holder, int position) {
        final MarketingDetail invoiceDetailObject = itemsList.get(position);
        // Looked up by product id. The normal branch reads the product's name, so the map needs an
        // entry for each listed product before such rows are bound.
        final Product product = productHashMap.get(invoiceDetailObject.getProductId());

        // INVISIBLE hides the marker but keeps its layout space.
        if( !isSlidable ){
            holder.slideFlag.setVisibility(View.INVISIBLE);
        }
        else{
            holder.slideFlag.setVisibility(View.VISIBLE);
        }

        // Each branch resets the background, the visible row and the undo listener, since a
        // recycled holder can arrive in either state.
        if (itemsPendingRemoval.contains(invoiceDetailObject)) {
            // Screen when option rises to undo remove

            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_A700));

            holder.normalRow.setVisibility(View.GONE);
            holder.undoRow.setVisibility(View.VISIBLE);

            // Captures the item, not the position, so undo still targets the right item after
            // earlier removals have shifted indexes.
            holder.undoBtn.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // user wants to undo the removal, let's cancel the pending task
                    Runnable pendingRemovalRunnable = pendingRunnables.get(invoiceDetailObject);
                    pendingRunnables.remove(invoiceDetailObject);
                    if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                    itemsPendingRemoval.remove(invoiceDetailObject);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(itemsList.indexOf(invoiceDetailObject));

                }
            });
        } else {
            // Normal state

            holder.itemView.setBackgroundColor( Color.WHITE );

            holder.normalRow.setVisibility(View.VISIBLE);
            holder.undoRow.setVisibility( View.GONE );
            // Drops any listener left from an earlier undo-state binding of this holder.
            holder.undoBtn.setOnClickListener(null);

            holder.tvName.setText( product.getName() );

            holder.tvQTY.setText( ObtevikEngine.formatAmount(invoiceDetailObject.getAmount()) );

        }
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null or empty list.
        return (null != itemsList && itemsList.size() != 0) ? itemsList.size() : 0;
    }

    /**
     * Repeated calls for an item that is already pending return without posting another Runnable.
     * Example: with A, B, C, pendingRemoval(2) marks C, redraws row 2 in the undo state, and three
     * seconds later removes C wherever it sits by then.
     */
    public void pendingRemoval(int position) {
        final MarketingDetail invoiceDetailObject = itemsList.get(position);
        if (!itemsPendingRemoval.contains(invoiceDetailObject)) {
            itemsPendingRemoval.add(invoiceDetailObject);
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up when the Runnable fires, because removals in the
                    // meantime may have moved the item. For example, if B and then C are made
                    // pending in A, B, C, B is removed first and C is then found at index 1, not
                    // 2.
                    remove(itemsList.indexOf(invoiceDetailObject));
                }
            };

            //Start timeout
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            // Recorded after posting, so the undo click can find and cancel it.
            pendingRunnables.put(invoiceDetailObject, pendingRemovalRunnable);
        }
    }

    /**
     * Replaces the current list and refreshes the view
     * @param itemsList ArrayList to reference with the Model
     */
    public void setItemsList( ArrayList<MarketingDetail> itemsList){
        // Swapping the list leaves pending marks and scheduled Runnables untouched.
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Add an object to the current ArrayList
     * @param _invoice Model
     */
    public void add(MarketingDetail _invoice){
        itemsList.add(_invoice);
        EventBus.getDefault().post(new CheckRecyclerViewEvent() );
        // The event is posted before notifying. The new item is last, so its index is the new size
        // minus one.
        notifyItemInserted( itemsList.size() - 1 );
    }

    /**
     * Remove an object from the current ArrayList
     * @param position Index of the ArrayList
     */
    private void remove( int position ){
        // The item is read before anything changes, so its pending mark can be cleared by object
        // rather than by index.
        MarketingDetail invoiceDetailObject = itemsList.get(position);
        if (itemsPendingRemoval.contains(invoiceDetailObject)) {
            itemsPendingRemoval.remove(invoiceDetailObject);
        }
        if (itemsList.contains(invoiceDetailObject)) {
            itemsList.remove(position);
            EventBus.getDefault().post(new CheckRecyclerViewEvent() );
            // The rows after the removed one move up one position.
            notifyItemRemoved(position);
        }
    }

    public boolean isPendingRemoval(int position) {
        // Positions at or beyond the size return false instead of throwing.
        if( position < itemsList.size() ) {
            MarketingDetail invoiceDetailObject = itemsList.get(position);
            return itemsPendingRemoval.contains(invoiceDetailObject);
        }
        else
            return false;

    }

    /**
     * Swaps the map by reference without refreshing. Rows already bound show new names only after
     * they are rebound.
     */
    public void setProductHashMap(HashMap<Integer, Product> productHashMap) {
        this.productHashMap = productHashMap;
    }




}
