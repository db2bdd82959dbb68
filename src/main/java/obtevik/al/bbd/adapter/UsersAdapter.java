/*
 * Feeds a RecyclerView with user rows. Each row shows a full name, a plate number and a sector
 * name looked up in a sector map by the user's sector id, with a not-specified label when the
 * plate or sector is missing. Rows alternate background colors by position. Tapping a row posts an
 * OpenUserDetailsEvent on the default EventBus carrying that user and the adapter's isMinified
 * flag. The context used for strings and colors is captured when a view holder is built, so
 * binding relies on onCreateViewHolder having run first.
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
import obtevik.al.bbd.data.event.OpenUserDetailsEvent;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.data.models.api.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersViewHolder>{
    private ArrayList<User> itemsList = new ArrayList<>();
    private HashMap<Integer, Sector> sectors = new HashMap<>();
    private boolean isMinified;
    /**
     * Set from a view holder's item view in the holder constructor, not in the adapter
     * constructor, and read in onBindViewHolder for strings and colors.
     */
    private Context mContext;

    public UsersAdapter(ArrayList<User> itemsList, HashMap<Integer, Sector> sectors, boolean isMinified) {
        this.itemsList = itemsList;
        this.sectors = sectors;
        this.isMinified = isMinified;
    }


    /**
     * Keeps the caller's list reference rather than a copy and redraws every row.
     */
    public void setItemsList(ArrayList<User> newItemsList) {
        this.itemsList = newItemsList;
        notifyDataSetChanged();
    }

    public void add(User user) {
        this.itemsList.add(user);
        notifyDataSetChanged();
    }

    @Override
    public UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_user, parent, false);
        UsersViewHolder viewHolder = new UsersViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UsersViewHolder holder, final int position) {
        final User userObject = itemsList.get(position);
        // A sector id with no entry in the map gives null here, which the sector branch below
        // turns into the not-specified label.
        Sector userSector = sectors.get(userObject.getSectorId());


        // A null first or last name is concatenated as the text "null", for example "null Smith".
        holder.tvUserFullName.setText(userObject.getFirstName() + " " + userObject.getLastName());

        if (userObject.getPlateNumber() == null)
            holder.tvPlateNumber.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        else
            holder.tvPlateNumber.setText(userObject.getPlateNumber());

        if (userSector == null)
            holder.tvUserSector.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        else
            holder.tvUserSector.setText(userSector.getName());

        //alternate row background colors
        if (position % 2 == 0)
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        else
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));

        // The listener captures the user bound at this position, so a recycled holder gets a fresh
        // listener on each bind.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new OpenUserDetailsEvent(userObject, isMinified));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty: null or size 0 both give 0, and a list of 5 gives 5.
        if (itemsList != null && itemsList.size() != 0)
            return itemsList.size();

        return 0;
    }

    public class UsersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView tvUserFullName, tvPlateNumber, tvUserSector;

        UsersViewHolder(View itemView) {
            super(itemView);

            row = (LinearLayout) itemView.findViewById(R.id.singleUser);
            tvUserFullName = (TextView) itemView.findViewById(R.id.userFullName);
            tvPlateNumber = (TextView) itemView.findViewById(R.id.userPlateNumber);
            tvUserSector = (TextView) itemView.findViewById(R.id.userSector);

            mContext = itemView.getContext();
        }
    }

}
