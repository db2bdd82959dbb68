/*
 * Shows a list of photo records as thumbnail rows in a RecyclerView and turns taps into EventBus
 * events instead of handling them itself. A row tap posts the list with the tapped position, and
 * the delete icon posts the photo's id and position, leaving the actual removal to whoever calls
 * remove. add and remove also post a CheckRecyclerViewEvent so a listener can react to the list's
 * size changing. The context and the thumbnail size in pixels are stored on the adapter by each
 * view holder's constructor, so they are set before the first bind.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.event.DeleteCarPhotoEvent;
import obtevik.al.bbd.data.event.OpenFrescoImageViewEvent;
import obtevik.al.bbd.data.models.api.Photos;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotosViewHolder> {

    private ArrayList<Photos> itemsList = new ArrayList<>();
    private Context mContext;
    /**
     * Thumbnail width in pixels, derived from 150 dp for the current screen density and set in the
     * view holder constructor.
     */
    private int px;
    /**
     * Thumbnail height in pixels, derived the same way from 175 dp.
     */
    private int py;

    /**
     * The given list is kept by reference, so add and remove change the caller's list too.
     */
    public PhotosAdapter(ArrayList<Photos> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<Photos> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Photos photo){
        itemsList.add(photo);
        // Only the new last slot is announced, so the existing rows are not rebound.
        notifyItemInserted( itemsList.size() - 1 );
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
    }

    public void remove(int position) {
        itemsList.remove(position);
        EventBus.getDefault().post(new CheckRecyclerViewEvent());
        // Every visible row is rebound after a removal, which also refreshes the positions
        // captured by the click listeners of rows that shifted up.
        notifyDataSetChanged();
    }

    @Override
    public PhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_photo, parent, false);
        return new PhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotosViewHolder holder, final int position) {
        final Photos imageObject = itemsList.get(position);

        holder.deleteBtn.setVisibility(View.VISIBLE);
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int photoId = imageObject.getOnlineId();
                // A photo with no online id (0) falls back to its local id; online id 0 with local
                // id 7 posts 7, while online id 42 posts 42.
                if (photoId == 0){
                    photoId = imageObject.getId();
                }
                EventBus.getDefault().post(new DeleteCarPhotoEvent(photoId, position));
            }
        });

        // mContext, px and py were set when this holder was created, so the thumbnail is scaled
        // and cropped to 150 by 175 dp; the same drawable stands in while loading and on failure.
        Picasso.with(mContext)
                .load(imageObject.getThumbnailPath())
                .resize(px, py)
                .centerCrop()
                .placeholder(R.drawable.ic_no_image_avaliable)
                .error(R.drawable.ic_no_image_avaliable)
                .into(holder.ivCarThumbnail);
        holder.tvCarPhotoName.setText(imageObject.getName());

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the adapter's list itself along with the tapped position.
                EventBus.getDefault().post(new OpenFrescoImageViewEvent(itemsList, position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before its data arrives.
        if (itemsList != null && itemsList.size() != 0)
            return itemsList.size();
        else
            return 0;
    }

    public class PhotosViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        ImageView ivCarThumbnail;
        TextView tvCarPhotoName;
        ImageView deleteBtn;

        PhotosViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleThumbnail);
            deleteBtn = (ImageView) view.findViewById(R.id.ivDeletePhoto);
            ivCarThumbnail = (ImageView) view.findViewById(R.id.photoThumbnail);
            tvCarPhotoName = (TextView) view.findViewById(R.id.photoName);

            mContext = view.getContext();
            // applyDimension multiplies dp by the display density; at density 2.0, 150 dp gives
            // 300 px and 175 dp gives 350 px, and the int cast drops any fraction.
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    150,
                    mContext.getResources().getDisplayMetrics()
            );
            py = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    175,
                    mContext.getResources().getDisplayMetrics()
            );
        }
    }
}
