/*
 * Shows a searchable list of products read from Realm and opens a details dialog for a chosen
 * product. Every load runs through LoadDataFromRealmAsync: onPreExecute queries Realm on the main
 * thread and copies the results into detached lists, doInBackground flattens them into
 * CustomProduct entries in the shared productsList field, and onPostExecute passes that list to
 * the adapter or shows the no-data view. Loads start when the view is created, when the search
 * text changes, and on refresh or category and product type events from EventBus. Realm is open
 * from onViewCreated to onDestroyView, and events arrive only between onStart and onStop.
 */
package obtevik.al.bbd.home.products;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.ProductsAdapter;
import obtevik.al.bbd.data.event.SearchProductEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowProductInfoEvent;
import obtevik.al.bbd.data.event.StopRefreshingEvent;
import obtevik.al.bbd.data.event.SwipeToRefreshEvent;
import obtevik.al.bbd.data.models.api.Category;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.data.models.api.ProductType;
import obtevik.al.bbd.data.models.app.CustomProduct;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProductsFragment extends Fragment {

    /**
     * Replaced with a new list on every load by loadDataFromRealm and read in onPostExecute. It is
     * still null when the adapter is created, so the adapter first gets real contents through
     * setItemsList.
     */
    private ArrayList<CustomProduct> productsList;
    private AVLoadingIndicatorView loading;
    private RecyclerView rvProducts;
    private EditText etSearch;
    private LinearLayout noDataView;
    private ProductsAdapter adapter;

    /**
     * Opened in onViewCreated and closed in onDestroyView. It is queried only in onPreExecute on
     * the main thread; the background step works on copies.
     */
    private Realm realm;

    public static ProductsFragment newInstance() {
        ProductsFragment productsFragment = new ProductsFragment();
        return productsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up again each time the fragment is created.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Announces this screen to subscribers with the tag "products_ft" and the products menu
        // title on every resume.
        SetFragmentTagEvent setFragmentTagEvent = new SetFragmentTagEvent("products_ft", getResources().getString(R.string.menu_item_products), 0);
        EventBus.getDefault().post(setFragmentTagEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop mean the @Subscribe handlers run only
        // while the fragment is started; events posted while it is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the first load needs the Realm instance, the looked-up views and the
        // adapter that afterInitialization creates.
        initializeRealm();

        initializeComponents(view);

        afterInitialization();

        // A null keyword with both ids at 0 is the unfiltered case and loads every category.
        LoadDataFromRealmAsync loadDataFromRealmAsync = new LoadDataFromRealmAsync(null, 0, 0);
        loadDataFromRealmAsync.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with getInstance in initializeRealm, so each created view opens and closes its own
        // instance.
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initializeRealm() {
        // Realm.init must run before getInstance; the instance is configured by ObtevikEngine.
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        etSearch = (EditText) view.findViewById(R.id.etProductsSearch);
        noDataView = (LinearLayout) view.findViewById(R.id.llNoData);
        loading = (AVLoadingIndicatorView) view.findViewById(R.id.productsLoading);
        rvProducts = (RecyclerView) view.findViewById(R.id.rvProducts);
    }

    private void afterInitialization() {
        implementTextWatcherToEditText();
        implementAdapterToRecyclerView();
    }

    private void implementTextWatcherToEditText() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String keyword = String.valueOf(editable);
                    // Clearing the field falls back to the full list. Each text change starts a
                    // separate task.
                    if (keyword.equalsIgnoreCase("")) {
                        LoadDataFromRealmAsync loadDataFromRealmAsync = new LoadDataFromRealmAsync(null, 0, 0);
                        loadDataFromRealmAsync.execute();
                    } else {
                        LoadDataFromRealmAsync loadDataFromRealmAsync = new LoadDataFromRealmAsync(keyword, 0, 0);
                        loadDataFromRealmAsync.execute();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void implementAdapterToRecyclerView() {
        //LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvProducts.setLayoutManager(linearLayoutManager);

        // Set the item animator
        rvProducts.setItemAnimator(new DefaultItemAnimator());

        // Set divider decoration
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        rvProducts.addItemDecoration(itemDecoration);

        rvProducts.setHasFixedSize(false);

        //Setup adapter on the recyclerview
        adapter = new ProductsAdapter(productsList);
        // The adapter receives productsList while it is still null; fillProductsList later hands
        // it each new list.
        rvProducts.setAdapter(adapter);
    }

    /**
     * Rebuilds productsList by walking categories, then their product types, then their products,
     * and wraps each product with its type name and category name. The keyword filter uses
     * regionMatches with ignoreCase over the keyword length. For example, "ab" keeps "Abcd" but
     * not "Cab", and it drops names shorter than the keyword.
     */
    private void loadDataFromRealm(ArrayList<Category> categoriesList, ArrayList<ProductType> productTypesList, String productTypeCategory, String keyword) {
        productsList = new ArrayList<>();
        for (Category category: categoriesList) {
            RealmList<ProductType> productTypes = category.getProduct_types();
            if (productTypes != null) {
                for (ProductType productType : productTypes) {
                    RealmList<Product> products = productType.getProducts();
                    if (products != null) {
                        for (Product product : products) {
                            // A name search keeps only the products whose name starts with the keyword.
                            if (keyword == null || (product.getName() != null && product.getName().regionMatches(true, 0, keyword, 0, keyword.length()))) {
                                productsList.add(new CustomProduct(product, productType.getName(), category.getName()));
                            }
                        }
                    }
                }
            }
        }

        // Filled only when a product type id was selected, so it runs without a keyword. Each
        // product gets the owning category name, or "" if that name was not found.
        for (ProductType productType : productTypesList) {
            RealmList<Product> products = productType.getProducts();
            if (products != null) {
                for (Product product : products) {
                    productsList.add(new CustomProduct(product, productType.getName(), productTypeCategory));
                }
            }
        }
    }

    /**
     * Switches to the list state (4) once the adapter has the new items.
     */
    private void fillProductsList() {
        adapter.setItemsList(productsList);
        loading.smoothToHide();
        hideViews(4);
    }

    /**
     * Hides both the list and the no-data view, then shows one of them: 2 shows no-data, 4 shows
     * the list, and any other value leaves both hidden. The loading indicator is not changed here.
     */
    private void hideViews(int viewState) {
        rvProducts.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        switch (viewState) {
            case 2:
                noDataView.setVisibility(View.VISIBLE);
                break;
            case 4:
                rvProducts.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SwipeToRefreshEvent swipeToRefreshEvent) {
        if (swipeToRefreshEvent != null) {
            LoadDataFromRealmAsync loadDataFromRealmAsync = new LoadDataFromRealmAsync(null, 0, 0);
            loadDataFromRealmAsync.execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SearchProductEvent searchProductEvent) {
        if (searchProductEvent != null) {
            // Keeps the keyword null so the ids choose the query. A nonzero product type id
            // selects the product type branch, whatever the category id is.
            LoadDataFromRealmAsync loadDataFromRealmAsync = new LoadDataFromRealmAsync(null, searchProductEvent.getCategoryId(), searchProductEvent.getProductTypeId());
            loadDataFromRealmAsync.execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowProductInfoEvent showProductInfoEvent) {
        if ((showProductInfoEvent != null) && (showProductInfoEvent.getCustomProduct() != null)) {
            // Opens the dialog only when the event carries a product.
            showProductDetails(getContext(), showProductInfoEvent.getCustomProduct());
        }
    }

    private void showProductDetails(Context context, CustomProduct customProduct) {
        // Builds a dialog with a scrollable custom layout and only a close button.
        final MaterialDialog productInfoDialog = new MaterialDialog.Builder(context)
                .title(R.string.product_info_dialog_title)
                .customView(R.layout.product_info_dialog, true)
                .negativeText(R.string.dialog_negative_close_button)
                .build();

        View dialogView = productInfoDialog.getCustomView();
        Product dialogProduct = customProduct.getProduct();

        // If the custom view or the product is missing, the dialog still opens but its fields are
        // not filled.
        if ((dialogView != null) && (dialogProduct != null)) {
            ((TextView) dialogView.findViewById(R.id.tvProductInfoName)).setText(dialogProduct.getName());
            ((TextView) dialogView.findViewById(R.id.tvProductInfoCode)).setText(dialogProduct.getCode());
            ((TextView) dialogView.findViewById(R.id.tvProductInfoBarCode)).setText(dialogProduct.getBarcode());
            ((TextView) dialogView.findViewById(R.id.tvProductInfoNameSalePrice)).setText(String.valueOf(dialogProduct.getSalePrice()) + context.getResources().getString(R.string.global_currency_label));
            ((TextView) dialogView.findViewById(R.id.tvProductInfoBuyPrice)).setText(String.valueOf(dialogProduct.getBuyPrice()) + context.getResources().getString(R.string.global_currency_label));
            ((TextView) dialogView.findViewById(R.id.tvProductInfoMeasurementUnit)).setText(dialogProduct.getMeasurementUnit());
            ((TextView) dialogView.findViewById(R.id.tvProductInfoProductType)).setText(customProduct.getProductTypeName());
            ((TextView) dialogView.findViewById(R.id.tvProductInfoCategory)).setText(customProduct.getCategoryName());
        }

        //Finally show the dialog
        productInfoDialog.show();
    }

    /**
     * Carries one load from start to finish. onPreExecute and onPostExecute run on the main
     * thread, and only doInBackground runs off it. The AsyncTask parameters and result are not
     * used, and doInBackground always returns null.
     */
    private class LoadDataFromRealmAsync extends AsyncTask<String, String, String> {
        private ArrayList<Category> categoriesList;
        private ArrayList<ProductType> productTypesList;
        private String keyword = null;
        private int categoryId = 0;
        private int productTypeId = 0;
        /**
         * Used as the category name for products found through a product type id. It is set only
         * in that branch and stays "" otherwise.
         */
        private String categoryName = "";

        /*
        * keyword searches product names; when it is null the category or
        * product type id selects the data, and both at 0 load everything
        */
        public LoadDataFromRealmAsync(String keyword, int categoryId, int productTypeId) {
            this.keyword = keyword;
            this.categoryId = categoryId;
            this.productTypeId = productTypeId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown at the start of each load and hidden in onPostExecute.
            loading.smoothToShow();

            categoriesList = new ArrayList<>();
            productTypesList = new ArrayList<>();
            RealmResults<Category> realmCategoryResults = null;
            RealmResults<ProductType> realmProductTypeResults = null;

            if (keyword == null) {
                // Both ids at 0 return all categories. Only a category id, for example 3 with type
                // 0, returns categories whose id is 3. Any nonzero product type id returns that
                // product type and looks up the category that contains it.
                if ((categoryId == 0) && (productTypeId == 0)) {
                    realmCategoryResults = realm.where(Category.class).findAll();
                } else if ((categoryId != 0) && (productTypeId == 0)) {
                    realmCategoryResults = realm.where(Category.class).equalTo("id", categoryId).findAll();
                } else {
                    realmProductTypeResults = realm.where(ProductType.class).equalTo("id", productTypeId).findAll();

                    // Category owning the product type, for its name
                    Category category = realm.where(Category.class).equalTo("product_types.id", productTypeId).findFirst();
                    if (category != null) {
                        categoryName = category.getName();
                    }
                }
            } else {
                // The match is a case-insensitive prefix on any product name, e.g. "ab" becomes
                // "ab*" and matches "Abcd". It returns whole categories; loadDataFromRealm keeps
                // only their matching products.
                realmCategoryResults = realm.where(Category.class).like("product_types.products.name", keyword + "*", Case.INSENSITIVE).findAll();
            }

            if (realmCategoryResults != null) {
                // copyFromRealm makes unmanaged copies. Realm objects may only be read on the
                // thread of their instance, and doInBackground runs on another thread.
                categoriesList.addAll(realm.copyFromRealm(realmCategoryResults));
            }

            if (realmProductTypeResults != null) {
                productTypesList.addAll(realm.copyFromRealm(realmProductTypeResults));
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Any exception leaves an empty list, and onPostExecute then shows the no-data
                // view.
                loadDataFromRealm(categoriesList, productTypesList, categoryName, keyword);
            } catch (Exception ex) {
                Log.i("bbd_log_tag", "ProductsFragment LoadDataFromRealmAsync doInBackground Exception: " + ex.toString());
                productsList = new ArrayList<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Posted after every load, whatever the outcome, so a pending refresh can stop.
            EventBus.getDefault().post(new StopRefreshingEvent());

            // An empty result or a missing adapter shows the no-data view instead of the list.
            if ((productsList != null) && (productsList.size() != 0) && (adapter != null)) {
                fillProductsList();
            } else {
                hideViews(2);
            }

            // Hides the indicator on the no-data path too; on the list path fillProductsList has
            // already hidden it.
            loading.smoothToHide();
        }
    }
}
