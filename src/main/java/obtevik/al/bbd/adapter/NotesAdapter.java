/*
 * Lists notes by title and description on alternating white and grey rows. An info badge shows on
 * each note not yet synced. Tapping a row posts an OpenNoteDetailsEvent with that note on the
 * default EventBus. setItemsList replaces the list and add appends to it, each followed by a full
 * redraw.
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
import obtevik.al.bbd.data.event.OpenNoteDetailsEvent;
import obtevik.al.bbd.data.models.api.Note;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NotesViewHolder>{

    /**
     * Holds the caller's list by reference, so add changes the caller's list as well.
     */
    private ArrayList<Note> itemsList = new ArrayList<>();

    /**
     * Set by each view holder's constructor from its view, so it is ready before the first bind.
     */
    private Context mContext;

    public NotesAdapter(ArrayList<Note> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<Note> itemsList) {

        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Note note){

        itemsList.add(note);
        // A full redraw keeps the alternating colors consistent after the append.
        notifyDataSetChanged();
    }

    @Override
    public NotesAdapter.NotesViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_notes, parent, false);

        NotesAdapter.NotesViewHolder mi = new NotesAdapter.NotesViewHolder(view);

        return mi;
    }

    @Override
    public void onBindViewHolder(final NotesAdapter.NotesViewHolder holder, int position) {

        final Note noteObject = itemsList.get(position);

        holder.tvTitle.setText(noteObject.getTitle());
        holder.tvDescription.setText(noteObject.getDescription());

        //show the info badge only for notes not yet synced
        if(noteObject.isSync()){
            // Hidden for synced notes and shown otherwise. Both cases are set explicitly because
            // holders are recycled.
            holder.infoPop.setVisibility(View.GONE);
        }else{
            holder.infoPop.setVisibility(View.VISIBLE);
        }

        // Even positions are white and odd ones grey: position 0 is white, position 1 grey.
        if(position%2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener captures this row's note, so the event carries the item bound here.
                EventBus.getDefault().post(new OpenNoteDetailsEvent(noteObject));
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

    public class NotesViewHolder extends RecyclerView.ViewHolder{

        RelativeLayout row;

        TextView tvTitle;
        TextView tvDescription;

        LinearLayout infoPop;

        NotesViewHolder(View view) {
            super(view);

            row = (RelativeLayout) view.findViewById(R.id.singleNote);
            tvTitle = (TextView) view.findViewById(R.id.noteTitle);
            tvDescription = (TextView) view.findViewById(R.id.noteDescription);
            infoPop = (LinearLayout) view.findViewById(R.id.inactiveInfo);

            mContext = view.getContext();
        }
    }
}
