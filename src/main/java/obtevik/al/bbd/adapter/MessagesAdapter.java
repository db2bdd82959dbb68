/*
 * Lists messages by title and description on alternating white and grey rows. Tapping a row posts
 * an OpenMessageDetailsEvent with that message on the default EventBus. The list can be replaced
 * through setItemsList or extended through add, and each change redraws every row.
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
import obtevik.al.bbd.data.event.OpenMessageDetailsEvent;
import obtevik.al.bbd.data.models.api.Message;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder>{

    /**
     * Holds the caller's list by reference, so add changes the caller's list too.
     */
    private ArrayList<Message> itemsList = new ArrayList<>();

    /**
     * Set by each view holder's constructor from its view, before any row is bound.
     */
    private Context mContext;

    public MessagesAdapter(ArrayList<Message> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<Message> itemsList) {

        this.itemsList = itemsList;
        // Swaps the reference, then redraws every row from the new list.
        notifyDataSetChanged();
    }

    public void add(Message m){

        itemsList.add(m);
        notifyDataSetChanged();
    }

    @Override
    public MessagesAdapter.MessagesViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_message, parent, false);

        MessagesAdapter.MessagesViewHolder mi = new MessagesAdapter.MessagesViewHolder(view);

        return mi;
    }

    @Override
    public void onBindViewHolder(final MessagesAdapter.MessagesViewHolder holder, int position) {

        final Message messageObject = itemsList.get(position);

        holder.tvTitle.setText(messageObject.getTitle());
        holder.tvDescription.setText(messageObject.getDescription());

        // Even positions are white and odd positions grey, so position 3 gets grey.
        if(position%2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener captures this row's message, so the event carries the item bound
                // here.
                EventBus.getDefault().post(new OpenMessageDetailsEvent(messageObject));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both yield 0 rows.
        if(itemsList != null && itemsList.size() != 0){
            return itemsList.size();
        }else{
            return 0;
        }
    }

    public class MessagesViewHolder extends RecyclerView.ViewHolder{

        LinearLayout row;

        TextView tvTitle;
        TextView tvDescription;

        MessagesViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleMessage);
            tvTitle = (TextView) view.findViewById(R.id.messageTitle);
            tvDescription = (TextView) view.findViewById(R.id.messageDescription);

            mContext = view.getContext();
        }
    }
}
