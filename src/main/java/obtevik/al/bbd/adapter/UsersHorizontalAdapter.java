/*
 * Shows RepairUser entries as first-name and last-name items from a list supplied by the caller
 * and kept by reference. add and remove change that list, notify the RecyclerView and post a
 * CheckRecyclerViewEvent on the default EventBus after each change.
 */
package obtevik.al.bbd.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.models.api.RepairUser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class UsersHorizontalAdapter extends RecyclerView.Adapter<UsersHorizontalAdapter.UsersHorizontalViewHolder> {

    private ArrayList<RepairUser> itemsList = new ArrayList<>();

    public UsersHorizontalAdapter(ArrayList<RepairUser> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<RepairUser> newItemsList) {
        this.itemsList = newItemsList;
        notifyDataSetChanged();
    }

    public void add(RepairUser repairUser) {
        this.itemsList.add(repairUser);
        // The new element is last, so with three items after adding, position 2 is reported as
        // inserted.
        notifyItemInserted(itemsList.size() - 1);

        EventBus.getDefault().post(new CheckRecyclerViewEvent());
    }

    /**
     * Removes by index, not by object. An index outside 0 to size-1 makes ArrayList throw
     * IndexOutOfBoundsException before any event is posted. The full refresh redraws the rows
     * whose positions shifted.
     */
    public void remove(int position) {
        this.itemsList.remove(position);
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
        notifyDataSetChanged();
    }

    @Override
    public UsersHorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_user_horizontal, parent, false);
        UsersHorizontalViewHolder viewHolder = new UsersHorizontalViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UsersHorizontalViewHolder holder, final int position) {
        final RepairUser repairUser = itemsList.get(position);

        holder.tvFirstName.setText(repairUser.getFirstName());
        holder.tvLastName.setText(repairUser.getLastName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives 0.
        if (itemsList != null && itemsList.size() != 0)
            return itemsList.size();

        return 0;
    }

    public class UsersHorizontalViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView tvFirstName, tvLastName;

        UsersHorizontalViewHolder(View itemView) {
            super(itemView);

            row = (LinearLayout) itemView.findViewById(R.id.singleThumbnail);
            tvFirstName = (TextView) itemView.findViewById(R.id.userHorizontalFirstName);
            tvLastName = (TextView) itemView.findViewById(R.id.userHorizontalLastName);
        }
    }

}
