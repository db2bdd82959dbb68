/*
 * Displays the invoice selected in ObtevikEngine in two switchable sections. One is a header with
 * the invoice's date, client, status, delivery user, delivery time and notes. The other is a list
 * of its detail lines. onViewCreated opens a Realm, starts LoadAllData and fills the header right
 * away. LoadAllData copies every product out of Realm, indexes the products by id for the adapter,
 * and then hands the adapter the invoice's details. The Realm opened in onViewCreated is closed in
 * onDestroyView, and if no invoice is selected the fragment pops the back stack instead of
 * loading.
 */
package obtevik.al.bbd.home.marketing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.MarketingInvoiceProductsAdapter;
import obtevik.al.bbd.data.event.OpenInvoiceSectionEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.MarketingDetail;
import obtevik.al.bbd.data.models.api.MarketingInvoice;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Shows the header and product lines of the invoice held by
 * ObtevikEngine.getSelectedMarketing(). OpenInvoiceSectionEvent switches between the sections.
 */
public class MarketingInvoiceDetailsFragment extends Fragment {

    // XML Views
    // Header views
    private LinearLayout llHeader;
    /**
     * These header fields are filled once, by afterInitialization, from the selected invoice.
     */
    private TextView tvDate, tvClient, tvStatus, tvDeliveryUser, tvDeliveryTime, tvNote;

    // Products views
    private LinearLayout llProducts;
    private RecyclerView rvProducts;
    /**
     * tvInfo takes the list's place whenever the invoice has no detail lines.
     */
    private TextView tvInfo;

    // Layout Elements
    private MarketingInvoice selectedInvoice = null;
    /**
     * invoiceDetails starts as an empty list so the adapter built in prepareProductsRecyclerView
     * has something to hold; it is replaced by the invoice's own details only when those are
     * non-null.
     */
    private ArrayList<MarketingDetail> invoiceDetails = new ArrayList<>();

    // products list - RECYCLER
    private ArrayList<Product> productList = new ArrayList<>();

    // product names
    private ArrayList<String> productStringList = new ArrayList<>();

    // Adapters - RECYCLER
    private MarketingInvoiceProductsAdapter adapter;

    // Realm
    private Realm realm;


    public MarketingInvoiceDetailsFragment() {
        // Required empty public constructor
    }

    public static MarketingInvoiceDetailsFragment newInstance() {
        return new MarketingInvoiceDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Each resume posts a SetFragmentTagEvent with this screen's tag, the localized details
        // title and 0.
        super.onResume();
        // Set the fragment's tag
        EventBus.getDefault().post(new SetFragmentTagEvent(
                "marketing_invoice_details_ft",
                getResources().getString(R.string.invoice_toolbar_invoice_details),
                0
        ));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so section switches are received only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_marketing_invoice_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The Realm must be opened before LoadAllData starts, because the task's onPreExecute runs
        // synchronously inside execute() and queries it; the header is filled after the task
        // starts, while the list waits for onPostExecute.
        super.onViewCreated(view, savedInstanceState);
        // Initialize Realm
        initializeRealm();
        // Initialize Components
        initializeComponents(view);
        // Get the selected Invoice
        selectedInvoice = ObtevikEngine.getSelectedMarketing();

        // Check if selected Invoice is been initialized
        if (selectedInvoice != null) {
            // Load products data asynchronously
            new LoadAllData().execute();
            // After initialization
            afterInitialization();
        } else {
            // Selected Invoice is not initialized, so the screen is left
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onViewCreated; products were copied out as unmanaged
        // objects, so productList stays usable after this.
        realm.close();
    }

    private void initializeRealm() {
        Realm.init(getActivity());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    private void initializeComponents(View view) {
        // ==== HEADER ====
        llHeader = (LinearLayout) view.findViewById(R.id.llInvoiceHeader);
        tvDate = (TextView) view.findViewById(R.id.tvInvoiceHeaderDate);
        tvClient = (TextView) view.findViewById(R.id.tvInvoiceHeaderClient);
        tvStatus = (TextView) view.findViewById(R.id.tvInvoiceHeaderStatus);
        tvDeliveryUser = (TextView) view.findViewById(R.id.tvInvoiceHeaderDeliveryUser);
        tvDeliveryTime = (TextView) view.findViewById(R.id.tvInvoiceHeaderDeliveryTime);
        tvNote = (TextView) view.findViewById(R.id.tvInvoiceHeaderNote);

        // ==== PRODUCTS ====
        llProducts = (LinearLayout) view.findViewById(R.id.llInvoiceProducts);
        rvProducts = (RecyclerView) view.findViewById(R.id.rvInvoiceProducts);
        tvInfo = (TextView) view.findViewById(R.id.tvInvoiceProductsInfo);
    }

    private void afterInitialization() {
        // set data to components
        tvDate.setText(ObtevikEngine.getDateToString(getContext(), new DateTime(selectedInvoice.getDate()), 1));
        tvClient.setText(selectedInvoice.getClientName());
        String notes = selectedInvoice.getNotes();
        // Null or empty notes are replaced by the global empty-value resource string before being
        // shown.
        if (notes == null || notes.equalsIgnoreCase("")) notes = String.valueOf(getResources().getString(R.string.global_empty_value));

        tvStatus.setText(ObtevikEngine.getStatusString(selectedInvoice.getDeliveryStatusId()));
        tvDeliveryUser.setText(selectedInvoice.getAgentFullname());
        tvDeliveryTime.setText(selectedInvoice.getDeliveryTime());
        tvNote.setText(notes);
    }

    /**
     * RECYCLER VIEWS
     */
    // Products recycler view
    private void prepareProductsRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvProducts.setLayoutManager(linearLayoutManager);
        rvProducts.setItemAnimator(new DefaultItemAnimator());
        rvProducts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvProducts.setHasFixedSize(false);

        // The adapter starts with the current invoiceDetails, empty at first, and
        // checkProductsRecyclerView then shows the info text until details arrive.
        adapter = new MarketingInvoiceProductsAdapter(invoiceDetails, false);
        rvProducts.setAdapter(adapter);

        checkProductsRecyclerView();
    }

    private void checkProductsRecyclerView() {
        // Does nothing until both views exist; a non-empty detail list shows the list, and a null
        // or empty one shows tvInfo instead.
        if (rvProducts != null && tvInfo != null) {
            if (invoiceDetails != null && invoiceDetails.size() > 0) {
                rvProducts.setVisibility(View.VISIBLE);
                tvInfo.setVisibility(View.GONE);
            } else { // no products in the invoice
                rvProducts.setVisibility(View.GONE);
                tvInfo.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * DATA - RETRIEVE FROM REALM
     */
    // RETRIEVE ALL DATA FROM REALM
    private void loadDataFromRealm() {
        // Load products data for details invoices
        RealmResults<Product> tempProduct = realm.where(Product.class).findAll();

        // unmanage realm objects
        productList.addAll(realm.copyFromRealm(tempProduct));
    }

    // Save the loaded products into the names list and the product hash map
    private void loadProductsIntoLists(HashMap<Integer, Product> productHashMap) {
        // Each product adds its name to productStringList and is stored in the map under its id,
        // so a repeated id keeps the last product. Both collections are appended to and never
        // cleared here.
        for (Product p : productList) {
            productStringList.add(p.getName());
            productHashMap.put(p.getId(), p);
        }
    }

    /**
     * EVENT BUS
     */
    private void showInvoiceSector(int tab) {
        // Tab 3 shows only the header, 4 only the products and 5 hides both; any other number
        // leaves visibility unchanged.
        switch (tab) {
            case 3: // header
                llHeader.setVisibility(View.VISIBLE);
                llProducts.setVisibility(View.GONE);
                break;

            case 4: // products
                llHeader.setVisibility(View.GONE);
                llProducts.setVisibility(View.VISIBLE);
                break;

            case 5:
                llHeader.setVisibility(View.GONE);
                llProducts.setVisibility(View.GONE);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenInvoiceSectionEvent event) {
        if (event != null) {
            showInvoiceSector(event.getTabSelected());
        }
    }

    /**
     * ASYNC TASKS
     */
    /**
     * LOAD DATA - ASYNCTASK
     */
    private class LoadAllData extends AsyncTask<String, String, String> {
        /**
         * The map is filled in the background and then given to the adapter; if filling fails, it
         * is swapped for an empty map so the adapter never receives partial entries.
         */
        private HashMap<Integer, Product> productHashMap = new HashMap<>();

        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the main thread, where the fragment's Realm was opened; Realm instances
            // are bound to their thread, so the query happens here and only unmanaged copies are
            // touched in doInBackground.
            loadDataFromRealm();
        }

        protected String doInBackground(String... params) {
            try {
                // Load products into custom hash map
                loadProductsIntoLists(productHashMap);
            } catch (Exception e) {
                Log.i("bbd_log_tag", "InvoiceDetailsFragment LoadAllData doInBackground Exception: " + e.toString());
                productHashMap = new HashMap<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Views are touched only while the fragment is added; otherwise onDetach is called
            // directly, and here that only calls the superclass.
            if (isAdded()) {
                // set the recycler views
                prepareProductsRecyclerView();

                // Set the product hashmap list to adapter
                adapter.setProductHashMap(productHashMap);

                // ==== DETAILS ====
                if (selectedInvoice.getDetails() != null) {
                    // The invoice's details replace the initial empty list and go to the adapter;
                    // when getDetails returns null, the empty list stays and the info text remains
                    // visible.
                    invoiceDetails = selectedInvoice.getDetails();
                    adapter.setItemsList(invoiceDetails);

                    // check the recycler view
                    checkProductsRecyclerView();
                }
            } else {
                onDetach();
            }
        }
    } // end of async
}
