/*
 * Lists streets as striped rows, and a tap posts a ChooseStreetEvent with the street. The list
 * starts as a Realm query result and is replaced by a plain ArrayList copy the first time add is
 * called, after which database changes no longer reach the adapter until setItemsList hands it a
 * new query result. The context for colours is stored on the adapter by the view holder
 * constructor.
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
import obtevik.al.bbd.data.event.ChooseStreetEvent;
import obtevik.al.bbd.data.models.api.Street;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StreetsAdapter extends RecyclerView.Adapter<StreetsAdapter.StreetsViewHolder> {

    /**
     * RealmResults is a live query result, so its contents follow the database until add copies
     * them into a list that takes new rows.
     */
    private List<Street> itemsList;
    private Context mContext;

    public StreetsAdapter(RealmResults<Street> itemsList) {
        this.itemsList = itemsList;
    }

    /**
     * Replacing the list also discards any copy made by add, so streets added that way disappear
     * unless the new result contains them.
     */
    public void setItemsList(RealmResults<Street> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Street street){
        // A live query result refuses add, so the rows are copied first.
        itemsList = new ArrayList<>(itemsList);
        // Every call copies again, so with 100 streets two adds copy 100 rows and then 101.
        itemsList.add(street);
        notifyDataSetChanged();
    }

    @Override
    public StreetsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_street, parent, false);
        return new StreetsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StreetsViewHolder holder, int position) {
        final Street streetObject = itemsList.get(position);

        holder.tvName.setText(streetObject.getName());

        // Even positions are white and odd ones grey_100, so rows alternate starting with white at
        // position 0.
        if (position % 2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ChooseStreetEvent(streetObject));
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

    public class StreetsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        TextView tvName;

        StreetsViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleStreet);
            tvName = (TextView) view.findViewById(R.id.streetName);

            mContext = view.getContext();
        }
    }
}
