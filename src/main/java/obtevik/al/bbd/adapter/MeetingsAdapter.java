/*
 * Lists meetings, showing each one's client name and address, date, notes and assigned user, plus
 * a badge for meetings not yet synced. Client and user are looked up in the Realm passed to the
 * constructor each time a row is bound. The lookup matches their id field against the meeting's
 * client and user ids. Tapping a row posts an OpenMeetingDetailsEvent with that meeting on the
 * default EventBus, and its subscribers decide what follows.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.OpenMeetingDetailsEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.User;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.MeetingsViewHolder>{

    /**
     * Holds the caller's list by reference. add appends to that same list, and setItemsList swaps
     * in a new one and redraws all rows.
     */
    private ArrayList<Meeting> itemsList = new ArrayList<>();

    /**
     * Queried during every onBindViewHolder, so it has to stay open for as long as the list is
     * shown.
     */
    private Realm realm;

    /**
     * Set by each view holder's constructor, so it is available by the time rows are bound.
     */
    private Context mContext;

    public MeetingsAdapter(ArrayList<Meeting> itemsList, Realm realm) {
        this.itemsList = itemsList;
        this.realm = realm;
    }

    public void setItemsList(ArrayList<Meeting> itemsList) {

        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Meeting mt){

        itemsList.add(mt);
        // A full redraw also keeps the alternating row colors right after the change.
        notifyDataSetChanged();
    }

    @Override
    public MeetingsAdapter.MeetingsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_meeting, parent, false);

        MeetingsAdapter.MeetingsViewHolder mi = new MeetingsAdapter.MeetingsViewHolder(view);

        return mi;
    }

    @Override
    public void onBindViewHolder(final MeetingsAdapter.MeetingsViewHolder holder, int position) {

        final Meeting meetingObject = itemsList.get(position);

        // findFirst returns null when no record has this id, and the branches below show that case
        // as not-specified labels.
        Client client = realm.where(Client.class)
                .equalTo("id", meetingObject.getClientId())
                .findFirst();

        User user = realm.where(User.class)
                .equalTo("id", meetingObject.getUserId())
                .findFirst();

        if(client != null) {
            holder.tvClientName.setText(client.getName());

            holder.tvClientAddress.setText(client.getAddress());
        }else{
            holder.tvClientName.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));

            holder.tvClientAddress.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }

        DateTime dt = new DateTime(meetingObject.getDate());
        // Formatting is left to ObtevikEngine.getDateToString with mode 1.
        holder.tvDate.setText(ObtevikEngine.getDateToString(mContext, dt, 1));

        String notes = meetingObject.getNotes();
        // Null notes and empty notes both show the empty-value label.
        if(notes != null && !notes.equalsIgnoreCase("")) {
            holder.tvNote.setText(notes);
        }else{
            holder.tvNote.setText(String.valueOf(mContext.getResources().getString(R.string.global_empty_value)));
        }

        if(user != null) {
            // First and last name are joined with a single space, e.g. "Ana" and "Kola" give "Ana
            // Kola".
            holder.tvUser.setText(user.getFirstName() + " " + user.getLastName());
        }else{
            holder.tvUser.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }

        //show the info badge only for meetings not yet synced
        if(meetingObject.isSync()){
            holder.infoPop.setVisibility(View.GONE);
        }else{
            holder.infoPop.setVisibility(View.VISIBLE);
        }

        // Even positions get the white background and odd ones grey: rows 0 and 2 are white, row 1
        // is grey.
        if(position%2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the meeting bound to this row, so the event carries that
                // item.
                EventBus.getDefault().post(new OpenMeetingDetailsEvent(meetingObject));
            }
        });
    }

    @Override
    public int getItemCount() {
        if(itemsList != null && itemsList.size() != 0){
            return itemsList.size();
        }else{
            return 0;
        }
    }

    public class MeetingsViewHolder extends RecyclerView.ViewHolder{

        TextView tvClientName;
        TextView tvClientAddress;
        TextView tvDate;
        TextView tvNote;
        TextView tvUser;
        LinearLayout infoPop;

        RelativeLayout row;

        MeetingsViewHolder(View view) {
            super(view);

            row = (RelativeLayout) view.findViewById(R.id.singleMeeting);
            tvClientName = (TextView) view.findViewById(R.id.meetingClientName);
            tvClientAddress = (TextView) view.findViewById(R.id.meetingClientAddress);
            tvDate = (TextView) view.findViewById(R.id.meetingDate);
            tvNote = (TextView) view.findViewById(R.id.meetingNote);
            tvUser = (TextView) view.findViewById(R.id.meetingUser);
            infoPop = (LinearLayout) view.findViewById(R.id.inactiveInfo);

            mContext = view.getContext();
        }
    }
}
