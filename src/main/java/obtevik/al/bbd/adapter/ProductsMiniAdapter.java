/*
 * Shows products as compact rows of name and barcode with a position-dependent coloured stripe,
 * and reports a tapped row's product to a single listener rather than through EventBus. The
 * listener must be registered with setOnItemSelectedListener before any row is tapped, because the
 * click handler calls it without a null check. The context for the stripe colour is stored on the
 * adapter by the view holder constructor.
 */
package obtevik.al.bbd.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.OnItemSelectedListener;

import java.util.ArrayList;

public class ProductsMiniAdapter extends RecyclerView.Adapter<ProductsMiniAdapter.ProductsViewHolder> {

    private ArrayList<Product> itemsList = new ArrayList<>();
    private Context mContext;
    /**
     * Only one listener is held; a second call to the setter replaces the first.
     */
    private OnItemSelectedListener onItemSelectedListener;

    public ProductsMiniAdapter(ArrayList<Product> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<Product> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(Product searchObject){
        itemsList.add(searchObject);
        notifyDataSetChanged();
    }

    @Override
    public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_product_mini, parent, false);
        return new ProductsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductsViewHolder holder, final int position) {
        final Product productObject = itemsList.get(position);

        holder.tvName.setText(productObject.getName());
        // This text view is filled with the barcode, not a product code.
        holder.tvCode.setText(productObject.getBarcode());
        // The stripe colour comes from ObtevikEngine and depends on the row position.
        holder.stripe.setBackgroundColor(ObtevikEngine.getStripeColor(mContext, position));

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product captured when the row was bound is passed to the listener.
                onItemSelectedListener.onItemSelected(productObject);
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

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public class ProductsViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout row;
        TextView tvName;
        TextView tvCode;
        View stripe;

        ProductsViewHolder(View view) {
            super(view);

            row = (RelativeLayout) view.findViewById(R.id.single_product);
            stripe = view.findViewById(R.id.stripe);
            tvName = (TextView) view.findViewById(R.id.product_name);
            tvCode = (TextView) view.findViewById(R.id.product_code);

            mContext = view.getContext();
        }
    }
}
