/*
 * Lists product types as tappable rows with alternating background colours, and a tap posts a
 * ChooseProductFilterEvent carrying the chosen type with a null first argument. The context used
 * for colours is stored on the adapter when a view holder is created, which RecyclerView does
 * before that holder is bound.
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
import obtevik.al.bbd.data.models.api.ProductType;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProductTypeAdapter extends RecyclerView.Adapter<ProductTypeAdapter.ProductTypeViewHolder> {

    private ArrayList<ProductType> itemsList;
    /**
     * Set from each view holder's view as it is created, later ones overwriting earlier ones; used
     * to resolve colours during binding.
     */
    private Context mContext;

    public ProductTypeAdapter(ArrayList<ProductType> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<ProductType> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public ProductTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_product_filter, parent, false);
        return new ProductTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductTypeViewHolder holder, int position) {
        final ProductType mProductType = itemsList.get(position);

        holder.tvProductTypeName.setText(mProductType.getName());

        // Even positions get white and odd ones grey_100, so position 0 is white, 1 grey and 2
        // white; both branches set a colour so a reused row never keeps its old stripe.
        if (position % 2 == 0){
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cpb_white));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.grey_100));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ChooseProductFilterEvent(null, mProductType));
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

    public class ProductTypeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        TextView tvProductTypeName;

        ProductTypeViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.ll_single_product_filter);
            tvProductTypeName = (TextView) view.findViewById(R.id.tv_product_filter_name);

            mContext = view.getContext();
        }
    }
}
