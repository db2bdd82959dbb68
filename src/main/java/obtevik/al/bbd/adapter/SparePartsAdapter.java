/*
 * Lists repair part items as rows of name and whole-number amount, with no click handling. add and
 * remove change the list and post a CheckRecyclerViewEvent so a listener can react to the count
 * changing. The context is stored on the adapter when each view holder is created.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.models.api.RepairPart;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SparePartsAdapter extends RecyclerView.Adapter<SparePartsAdapter.SparePartsViewHolder> {

    private ArrayList<RepairPart> itemsList = new ArrayList<>();
    private Context mContext;

    public SparePartsAdapter(ArrayList<RepairPart> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<RepairPart> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(RepairPart item){
        itemsList.add(item);
        // Only the new last slot is announced, so existing rows are not rebound.
        notifyItemInserted(itemsList.size() - 1);
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
    }

    public void remove(int position) {
        // An index outside the list makes ArrayList.remove throw before any event is posted.
        itemsList.remove(position);
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
        notifyDataSetChanged();
    }

    @Override
    public SparePartsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_spare_part, parent, false);
        return new SparePartsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SparePartsViewHolder holder, final int position) {
        final RepairPart mRepairPart = itemsList.get(position);

        String spNmae = mRepairPart.getName();
        // If the amount is fractional, the int cast drops the fraction, so 2.7 would be shown as
        // 2.
        int spAmount = (int) mRepairPart.getAmount();

        holder.tvName.setText(spNmae);
        holder.tvAmount.setText(String.valueOf(spAmount));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        if (itemsList != null && itemsList.size() != 0)
            return itemsList.size();
        else
            return 0;
    }

    public class SparePartsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        TextView tvName;
        TextView tvAmount;

        SparePartsViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleThumbnail);
            tvName = (TextView) view.findViewById(R.id.sparePartName);
            tvAmount = (TextView) view.findViewById(R.id.sparePartAmount);

            mContext = view.getContext();
        }
    }
}
