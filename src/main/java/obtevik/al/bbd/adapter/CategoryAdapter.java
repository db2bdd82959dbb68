/*
 * Lists product categories by name in a RecyclerView with alternating white and grey rows. Tapping
 * a row posts a ChooseProductFilterEvent on the default EventBus with the chosen category and null
 * as its second argument. The context used for colours is taken from each view holder as it is
 * built and shared through one field.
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
import obtevik.al.bbd.data.event.ChooseProductFilterEvent;
import obtevik.al.bbd.data.models.api.Category;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Written by every holder's constructor; read when binding to resolve colours.
     */
    private Context mContext;
    private ArrayList<Category> itemsList;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;

        TextView tvCategoryName;

        CategoryViewHolder(View view) {

            super(view);

            row = (LinearLayout) view.findViewById(R.id.ll_single_product_filter);

            tvCategoryName = (TextView) view.findViewById(R.id.tv_product_filter_name);

            mContext = view.getContext();
        }

    }

    public CategoryAdapter(ArrayList<Category> itemsList) {

        this.itemsList = itemsList;
    }

    /**
     * Keeps the caller's list itself, so changes made to it later appear only after another
     * notify.
     */
    public void setItemsList(ArrayList<Category> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View veiw = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.single_item_product_filter, viewGroup, false);
        return new CategoryViewHolder(veiw);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {

        // Final so the click listener captures the category bound to this row.
        final Category mCategory = itemsList.get(position);

        holder.tvCategoryName.setText(mCategory.getName());


        // Even positions are white and odd ones grey_100.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the whole category object rather than an id.
                EventBus.getDefault().post(new ChooseProductFilterEvent(mCategory, null));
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
