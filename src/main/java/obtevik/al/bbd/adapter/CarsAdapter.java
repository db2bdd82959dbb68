/*
 * Shows cars in a RecyclerView, one row per car, with its plate and the owner's full name looked
 * up by user id in a map. Rows alternate between two background colours by position. Tapping a row
 * posts an OpenCarDetailsEvent with the car id on the default EventBus. The context used for
 * resources is captured by each view holder as it is built, so binding relies on
 * onCreateViewHolder having run first, which RecyclerView guarantees.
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
import obtevik.al.bbd.data.event.OpenCarDetailsEvent;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.User;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CarsAdapter extends RecyclerView.Adapter<CarsAdapter.CarsViewHolder> {

    /**
     * Set from the view of every holder as it is created; all holders write to this one field.
     */
    private Context mContext;
    /**
     * Owner lookup keyed by user id; a car whose user id has no entry gets the not-specified
     * label.
     */
    private HashMap<Integer, User> users = new HashMap<>();
    /**
     * A live query result until add copies it into a list that takes new rows.
     */
    private List<Car> itemsList;

    public class CarsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout row;

        TextView tvCarPlate;
        TextView tvCarOwner;


        CarsViewHolder(View view){
            super(view);
            row = (LinearLayout) view.findViewById(R.id.singleCar);

            tvCarPlate = (TextView) view.findViewById(R.id.carPlate);
            tvCarOwner = (TextView) view.findViewById(R.id.carOwner);

            mContext = view.getContext();
        }

    }

    /**
     * Keeps both arguments by reference; the passed map replaces the empty default.
     */
    public CarsAdapter(RealmResults<Car> itemsList, HashMap<Integer, User> users){

        this.itemsList = itemsList;
        this.users = users;
    }

    /**
     * Replaces the list and redraws all rows, so any cars appended through add are dropped with
     * the old copy.
     */
    public void setItemsList(RealmResults<Car> itemsList){
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }
    
    public void add(Car car){
        // A live query result refuses add, so the rows are copied first.
        itemsList = new ArrayList<>(itemsList);
        itemsList.add(car);
        // Redraws every row rather than only the new last one.
        notifyDataSetChanged();
    }

    @Override
    public CarsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_car, viewGroup, false);
        return new CarsViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(CarsViewHolder holder, final int position) {

        final Car car = itemsList.get(position);

        // Copied into a final local so the click listener posts the id of the car bound at this
        // time.
        final int carId = car.getId();

        User mUser = users.get(car.getUserId());

        holder.tvCarPlate.setText(car.getPlate());
        if(mUser != null){
            holder.tvCarOwner.setText(mUser.getFirstName() + " " + mUser.getLastName());
        }else{
            // Shown when the map has no user for this car's user id.
            holder.tvCarOwner.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }


        // Even positions are white and odd ones grey, e.g. position 0 white, 1 grey_100, 2 white.
        if(position % 2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));
        }

        // A new listener is set on every bind, so a recycled row posts the id of the car it now
        // shows.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenCarDetailsEvent(carId));
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if(itemsList == null || itemsList.size() == 0){
            return 0;
        }else{
            return itemsList.size();
        }
    }
}
