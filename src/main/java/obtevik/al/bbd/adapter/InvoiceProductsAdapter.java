/*
 * Shows the products on one invoice as RecyclerView rows, naming each product through a map keyed
 * by product id, and supports a timed, undoable delete. A caller passes a position to
 * pendingRemoval: the item is marked, its row is redrawn as a red undo row, and a Runnable is
 * posted on the Handler to run three seconds later. If the undo button is pressed before then, the
 * Runnable is cancelled and the mark is cleared. Otherwise the Runnable removes the item from the
 * list. Adding or removing an item posts a CheckRecyclerViewEvent on the default EventBus.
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
import obtevik.al.bbd.data.models.api.InvoiceDetail;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter from products that
 * are part from an invoice
 */
public class InvoiceProductsAdapter extends RecyclerView.Adapter<InvoiceProductsAdapter.InvoiceProductsViewHolder> {

    /**
     * Each ViewHolder constructor sets this from its item view, so it is set before any row is
     * bound. onBindViewHolder reads it for the undo-row colour.
     */
    private Context mContext;
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec
    private RealmList<InvoiceDetail> itemsList = new RealmList<>();
    /**
     * Holds items whose deletion is scheduled but not yet done. Membership is tested with
     * contains, so it follows the model's equals. A row bound while its item is in here shows the
     * undo layout.
     */
    private ArrayList<InvoiceDetail> itemsPendingRemoval = new ArrayList<>();
    /**
     * Keeps the Runnable posted for each pending item, so the undo click can pass that same
     * instance to removeCallbacks.
     */
    private HashMap<InvoiceDetail, Runnable> pendingRunnables = new HashMap<>();
    /**
     * Looks up products by product id. onBindViewHolder calls getName on the result when drawing a
     * normal row, so the map needs an entry for every listed detail's product id before those rows
     * are bound.
     */
    private HashMap<Integer, Product> productHashMap = new HashMap<>();
    /**
     * The no-argument constructor ties this Handler to the Looper of the thread that builds the
     * adapter, so the delayed removals run on that thread.
     */
    private Handler handler = new Handler();
    private boolean isSlidable;

    /**
     * The list is kept by reference, not copied. The caller's later changes show up here, and
     * removals here change the caller's list.
     */
    public InvoiceProductsAdapter(RealmList<InvoiceDetail> itemsList, boolean slide ) {
        this.itemsList = itemsList;
        this.isSlidable = slide;
    }

    /**
     * Define the ViewHolder object
     */
    public class InvoiceProductsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout undoRow;
        TextView undoBtn;

        LinearLayout normalRow;
        TextView tvName;
        TextView tvPrice;
        TextView tvQTY;
        TextView tvDiscount;
        TextView tvSubTotal;

        LinearLayout slideFlag;

        public InvoiceProductsViewHolder(View itemView) {
            super(itemView);

            // Undo row
            undoRow = (LinearLayout)itemView.findViewById(R.id.singleInvoiceProductUndo);
            undoBtn = (TextView)itemView.findViewById(R.id.undoBtn);

            // Normal row
            normalRow = (LinearLayout)itemView.findViewById(R.id.singleInvoiceProductNormal);
            tvName = (TextView)itemView.findViewById(R.id.invoiceProductName);
            tvPrice = (TextView)itemView.findViewById(R.id.invoiceProductPrice);
            tvQTY = (TextView)itemView.findViewById(R.id.invoiceProductQTY);
            tvDiscount = (TextView)itemView.findViewById(R.id.invoiceProductDiscount);
            tvSubTotal = (TextView)itemView.findViewById(R.id.invoiceProductSubTotal);

            slideFlag = (LinearLayout)itemView.findViewById(R.id.llSlideFlag);

            mContext = itemView.getContext();

        }
    }

    @Override
    public InvoiceProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_invoice_product, parent, false);
        return new InvoiceProductsViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final InvoiceProductsViewHolder holder, int position) {
        final InvoiceDetail invoiceDetailObject = itemsList.get(position);

        // This is null when the map has no entry for the product id. Only the normal-state branch
        // below reads it.
        final Product product = productHashMap.get(invoiceDetailObject.getProductId());

        // INVISIBLE hides the slide marker but keeps its space in the layout, unlike GONE.
        if( !isSlidable ){
            holder.slideFlag.setVisibility(View.INVISIBLE);
        }
        else{
            holder.slideFlag.setVisibility(View.VISIBLE);
        }

        // Both branches set the background, the visible row and the undo listener, because a
        // recycled holder may still carry the other state from its previous item.
        if (itemsPendingRemoval.contains(invoiceDetailObject)) {
            // Screen when option rises to undo remove

            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_A700));

            holder.normalRow.setVisibility(View.GONE);
            holder.undoRow.setVisibility(View.VISIBLE);

            // The listener captures the item rather than the position, so it still cancels the
            // right removal after other rows have moved.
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
            // Drops any listener left from an undo-state binding, so the holder keeps no reference
            // to that earlier item.
            holder.undoBtn.setOnClickListener(null);

            holder.tvName.setText( product.getName() );

            holder.tvPrice.setText( ObtevikEngine.formatAmount(invoiceDetailObject.getProductPrice()) );
            holder.tvQTY.setText( ObtevikEngine.formatAmount(invoiceDetailObject.getAmount()) );
            // The discount is shown as its raw value between a minus sign and a percent sign.
            // Unlike price, quantity and subtotal, it does not go through formatAmount.
            holder.tvDiscount.setText( "-" + String.valueOf(invoiceDetailObject.getDiscount()) + "%" );

            holder.tvSubTotal.setText( ObtevikEngine.formatAmount(invoiceDetailObject.getTotal()) );

        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for both a null list and an empty one, so a null list shows no rows.
        return (null != itemsList && itemsList.size() != 0) ? itemsList.size() : 0;
    }

    /**
     * Does nothing for an item that is already pending, so a repeated swipe cannot post a second
     * Runnable for it. Example: with items A, B, C, pendingRemoval(1) marks B, redraws row 1 as an
     * undo row and, three seconds later, removes B at whatever index it has then.
     */
    public void pendingRemoval(int position) {
        final InvoiceDetail invoiceDetailObject = itemsList.get(position);
        if (!itemsPendingRemoval.contains(invoiceDetailObject)) {
            itemsPendingRemoval.add(invoiceDetailObject);
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The position is looked up again when the runnable runs, because earlier
                    // removals may have shifted the item's index since it was scheduled. It is -1
                    // once the list was replaced or cleared meanwhile; then only the mark goes.
                    int position = itemsList.indexOf(invoiceDetailObject);
                    if (position != -1) {
                        remove(position);
                    } else {
                        itemsPendingRemoval.remove(invoiceDetailObject);
                    }
                }
            };

            //Start timeout
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            // Stored after posting. The undo listener reads this entry to cancel the Runnable.
            pendingRunnables.put(invoiceDetailObject, pendingRemovalRunnable);
        }
    }

    /**
     * Replaces the current list and refreshes the view
     * @param itemsList List to reference with the Model
     */
    public void setItemsList( RealmList<InvoiceDetail> itemsList){
        // Pending marks and scheduled Runnables are not cleared here. Each is settled when its
        // Runnable fires.
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    /**
     * Add an object to the current list
     * @param _invoice Model
     */
    public void add(InvoiceDetail _invoice){
        // The event is posted before notifyItemInserted. The new item is last, so a list of three
        // reports an insertion at index 3.
        itemsList.add(_invoice);
        EventBus.getDefault().post(new CheckRecyclerViewEvent() );
        notifyItemInserted( itemsList.size() - 1 );
    }

    /**
     * Remove an object from the current list
     * @param position Index of the list
     */
    private void remove( int position ){
        // The item is read by position first, so its pending mark can be cleared by object before
        // the list shifts.
        InvoiceDetail invoiceDetailObject = itemsList.get(position);
        if (itemsPendingRemoval.contains(invoiceDetailObject)) {
            itemsPendingRemoval.remove(invoiceDetailObject);
        }
        if (itemsList.contains(invoiceDetailObject)) {
            itemsList.remove(position);
            EventBus.getDefault().post(new CheckRecyclerViewEvent() );
            // Rows after the removed one move up by one. For example, removing index 1 from A, B,
            // C leaves C at index 1.
            notifyItemRemoved(position);
        }
    }

    public boolean isPendingRemoval(int position) {
        // Positions at or past the end return false; for example, size 2 with position 2 gives
        // false. This covers callers that still hold a position from before a removal.
        if( position < itemsList.size() ) {
            InvoiceDetail invoiceDetailObject = itemsList.get(position);
            return itemsPendingRemoval.contains(invoiceDetailObject);
        }
        else
            return false;

    }

    /**
     * Replaces the map by reference without notifying, so rows already bound keep their names
     * until they are rebound.
     */
    public void setProductHashMap(HashMap<Integer, Product> productHashMap) {
        this.productHashMap = productHashMap;
    }




}
