/*
 * Shows products, each wrapped together with its product type name, as striped rows, and posts a
 * ShowProductInfoEvent with the wrapped item when a row is tapped. Each bind fills every text view
 * on both branches of its null checks, because rows are reused and stale text would otherwise
 * remain. The context used for strings and colours is stored on the adapter by the view holder
 * constructor, so binding relies on a holder having been created first, which RecyclerView does
 * before any bind.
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
import obtevik.al.bbd.data.event.ShowProductInfoEvent;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.data.models.app.CustomProduct;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductsViewHolder> {

    private ArrayList<CustomProduct> itemsList = new ArrayList<>();
    private Context mContext;

    /**
     * The caller's list is kept by reference, so add appends to that same list.
     */
    public ProductsAdapter(ArrayList<CustomProduct> itemsList) {
        this.itemsList = itemsList;
    }

    public void setItemsList(ArrayList<CustomProduct> itemsList) {
        this.itemsList = itemsList;
        notifyDataSetChanged();
    }

    public void add(CustomProduct mCustomProduct){
        itemsList.add(mCustomProduct);
        notifyDataSetChanged();
    }

    @Override
    public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_product, parent, false);
        return new ProductsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductsViewHolder holder, int position) {
        final CustomProduct customProductObject = itemsList.get(position);
        Product product = customProductObject.getProduct();
        // The type name is read from the wrapper, not from the product, and may be null.
        String productTypeName = customProductObject.getProductTypeName();

        if (product != null){
            holder.tvProductName.setText(product.getName());
            holder.tvProductCode.setText(product.getCode());
            // The price text is String.valueOf of the sale price followed directly by the currency
            // label with no separator, so a price of 12.5 shows as 12.5 immediately followed by
            // the label.
            holder.tvProductSalePrice.setText(String.valueOf(product.getSalePrice()) + mContext.getResources().getString(R.string.global_currency_label));
            holder.tvProductMeasurementUnit.setText(product.getMeasurementUnit());
        } else {
            // A recycled row would otherwise keep another product's texts.
            holder.tvProductName.setText("");
            holder.tvProductCode.setText("");
            holder.tvProductSalePrice.setText("");
            holder.tvProductMeasurementUnit.setText("");
        }

        if (productTypeName != null){
            holder.tvProductType.setText(productTypeName);
        }else{
            // A missing type name shows the not-specified label rather than leaving a previous
            // row's type in place.
            holder.tvProductType.setText(String.valueOf(mContext.getResources().getString(R.string.global_label_not_specified)));
        }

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
                // The whole wrapper is posted, so the listener gets the type name along with the
                // product.
                EventBus.getDefault().post(new ShowProductInfoEvent(customProductObject));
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

    public class ProductsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout row;
        TextView tvProductName;
        TextView tvProductCode;
        TextView tvProductSalePrice;
        TextView tvProductMeasurementUnit;
        TextView tvProductType;

        ProductsViewHolder(View view) {
            super(view);

            row = (LinearLayout) view.findViewById(R.id.singleProduct);
            tvProductName = (TextView) view.findViewById(R.id.productName);
            tvProductCode = (TextView) view.findViewById(R.id.productCode);
            tvProductSalePrice = (TextView) view.findViewById(R.id.productSalePrice);
            tvProductMeasurementUnit = (TextView) view.findViewById(R.id.productMeasurementUnit);
            tvProductType = (TextView) view.findViewById(R.id.productType);

            mContext = view.getContext();
        }
    }
}
