/*
 * Lists day names in a RecyclerView with alternating row colours. Tapping a row posts
 * ChooseDayOfWeekEvent with a one-based number taken from the row's position. The numbering
 * follows list order, so the order of the caller's list decides which number each name maps to.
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
import obtevik.al.bbd.data.event.ChooseDayOfWeekEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DaysOfWeekAdapter extends RecyclerView.Adapter<DaysOfWeekAdapter.DaysOfWeekViewHolder> {

    /**
     * Filled by the holder constructor and used for the row colours.
     */
    private Context mContext;
    private ArrayList<String> itemsList;

    public class DaysOfWeekViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;

        TextView tvDay;

        DaysOfWeekViewHolder(View view) {

            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleDayOfWeek);

            tvDay = (TextView) view.findViewById(R.id.tvDayOfWeek);

            mContext = view.getContext();
        }

    }

    /**
     * There is no setter, so the list stays the one given here; the day number posted for a name
     * is its index plus one.
     */
    public DaysOfWeekAdapter(ArrayList<String> itemsList) {

        this.itemsList = itemsList;
    }

    @Override
    public DaysOfWeekViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_day_of_week, viewGroup, false);
        return new DaysOfWeekViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(final DaysOfWeekViewHolder holder, final int position) {

        final String mDay = itemsList.get(position);

        holder.tvDay.setText(mDay);

        // Even positions are white and odd ones grey_100.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the position captured at bind time, shifted to start at one, e.g. the third
                // row (position 2) posts 3.
                EventBus.getDefault().post(new ChooseDayOfWeekEvent(position+1));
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
