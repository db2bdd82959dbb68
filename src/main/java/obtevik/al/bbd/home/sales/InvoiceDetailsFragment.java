/*
 * Fills three sections of one screen (invoice header fields, product lines and payments) from the
 * invoice ObtevikEngine returns as selected. Client names and product records are looked up in
 * Realm. onViewCreated opens Realm and binds every widget before anything is loaded, because the
 * load methods write into those widgets. The EventBus subscription only exists between onStart and
 * onStop. While it exists, section events switch which of the three layouts is visible; the lists
 * themselves are built once and are not reloaded.
 */
package obtevik.al.bbd.home.sales;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.InvoiceProductsAdapter;
import obtevik.al.bbd.adapter.PaymentsAdapter;
import obtevik.al.bbd.data.event.OpenInvoiceSectionEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.realm.Realm;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Shows the header, product lines and payments of the invoice held by
 * ObtevikEngine.getSelectedInvoice(). OpenInvoiceSectionEvent switches between the sections.
 */
public class InvoiceDetailsFragment extends Fragment {

    //DATA MODELS.
    private Realm realm;
    /**
     * Stays null when nothing is selected; loadHeader, loadProducts and loadPayments dereference
     * it without checking, so they only run behind the null test in onViewCreated.
     */
    private Invoice selectedInvoice = null;

    //WIDGETS.
    private LinearLayout llHeader, llProducts, llPayments;
    private TextView tvClient, tvNumber, tvDate, tvTotal, tvStatus, tvPaymentMethod, tvDeliveryStatus, tvDeliveryTime, tvNote;
    private RecyclerView rvProducts, rvPayments;
    private TextView tvProductsInfo, tvPaymentsInfo;

    public static InvoiceDetailsFragment newInstance() {
        return new InvoiceDetailsFragment();
    }

    public InvoiceDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so coming back to this fragment announces its tag and the
        // invoice-details title again; the trailing 0 is passed through unchanged.
        EventBus.getDefault().post(new SetFragmentTagEvent("invoice_details_ft", getResources().getString(R.string.invoice_toolbar_invoice_details), 0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Section events posted while the fragment is stopped are not delivered, since the
        // subscriber is registered only from here until onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invoice_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Realm has to be initialised with a context before getInstance can open an instance.
        Realm.init(getActivity());
        // This instance serves the client lookup in loadHeader and the product query in
        // loadProducts.
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
        initializeComponents(view);

        // A debt whose invoice is not stored on the device leaves nothing to show.
        selectedInvoice = ObtevikEngine.getSelectedInvoice();
        // With no selected invoice, no text is set and neither list gets an adapter.
        if (selectedInvoice != null) {
            loadHeader();
            loadProducts();
            loadPayments();
        }
    }

    private void initializeComponents(View view) {
        llHeader = (LinearLayout) view.findViewById(R.id.llInvoiceDetailsHeader);
        tvClient = (TextView) view.findViewById(R.id.tvInvoiceDetailsClient);
        tvNumber = (TextView) view.findViewById(R.id.tvInvoiceDetailsNumber);
        tvDate = (TextView) view.findViewById(R.id.tvInvoiceDetailsDate);
        tvTotal = (TextView) view.findViewById(R.id.tvInvoiceDetailsTotal);
        tvStatus = (TextView) view.findViewById(R.id.tvInvoiceDetailsStatus);
        tvPaymentMethod = (TextView) view.findViewById(R.id.tvInvoiceDetailsPaymentMethod);
        tvDeliveryStatus = (TextView) view.findViewById(R.id.tvInvoiceDetailsDeliveryStatus);
        tvDeliveryTime = (TextView) view.findViewById(R.id.tvInvoiceDetailsDeliveryTime);
        tvNote = (TextView) view.findViewById(R.id.tvInvoiceDetailsNote);

        llProducts = (LinearLayout) view.findViewById(R.id.llInvoiceDetailsProducts);
        rvProducts = (RecyclerView) view.findViewById(R.id.rvInvoiceDetailsProducts);
        tvProductsInfo = (TextView) view.findViewById(R.id.tvInvoiceDetailsProductsInfo);

        llPayments = (LinearLayout) view.findViewById(R.id.llInvoiceDetailsPayments);
        rvPayments = (RecyclerView) view.findViewById(R.id.rvInvoiceDetailsPayments);
        tvPaymentsInfo = (TextView) view.findViewById(R.id.tvInvoiceDetailsPaymentsInfo);
    }

    private void loadHeader() {
        // The client is looked up by id; one not found shows the "not specified" label.
        Client client = realm.where(Client.class).equalTo("id", selectedInvoice.getClientId()).findFirst();
        // findFirst gives null when no stored client has the invoice's client id.
        tvClient.setText(client != null ? client.getName() : getResources().getString(R.string.global_label_not_specified));
        // Passing through valueOf makes a null or empty invoice number show the placeholder rather
        // than a blank field.
        tvNumber.setText(valueOf(selectedInvoice.getInvoiceNo()));
        tvDate.setText(ObtevikEngine.getDateToString(getContext(), new DateTime(selectedInvoice.getDate()), 1));
        // The currency label is appended straight after the formatted amount, with no separator in
        // between.
        tvTotal.setText(ObtevikEngine.formatAmount(selectedInvoice.getValue()) + getResources().getString(R.string.global_currency_label));
        tvStatus.setText(ObtevikEngine.getStatusString(selectedInvoice.getStatusId()));
        tvPaymentMethod.setText(valueOf(selectedInvoice.getPaymentMethod()));
        // Delivery status is resolved through the same getStatusString lookup as the invoice
        // status.
        tvDeliveryStatus.setText(ObtevikEngine.getStatusString(selectedInvoice.getDeliveryStatusId()));
        tvDeliveryTime.setText(valueOf(selectedInvoice.getDeliveryTime()));
        tvNote.setText(valueOf(selectedInvoice.getNotes()));
    }

    // A null or empty value shows the global_empty_value placeholder.
    private String valueOf(String value) {
        // The null test must come first, or isEmpty would throw. A string of spaces is not empty,
        // so it is shown as it is.
        if (value == null || value.isEmpty()) return getResources().getString(R.string.global_empty_value);
        return value;
    }

    private void loadProducts() {
        // The adapter names each line through its product, so every stored product goes in the map.
        HashMap<Integer, Product> productHashMap = new HashMap<>();
        // Every stored product is read, not only those on this invoice. If two products share an
        // id, the one put last wins.
        for (Product product : realm.where(Product.class).findAll()) {
            productHashMap.put(product.getId(), product);
        }
        InvoiceProductsAdapter adapter = new InvoiceProductsAdapter(selectedInvoice.getDetails(), false);
        adapter.setProductHashMap(productHashMap);
        // Products and payments share one set-up path, including the empty-list swap to their info
        // texts.
        prepareRecyclerView(rvProducts, adapter, tvProductsInfo);
    }

    private void loadPayments() {
        prepareRecyclerView(rvPayments, new PaymentsAdapter(selectedInvoice.getPayments()), tvPaymentsInfo);
    }

    // An empty list shows its info text instead.
    private void prepareRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter adapter, TextView tvInfo) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new divider is added on each call; each list goes through here once per view creation.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        // The count is read from the adapter just attached. For example, an invoice with zero
        // payments hides rvPayments and shows tvPaymentsInfo.
        boolean empty = adapter.getItemCount() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        tvInfo.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    // Tab 3 shows the header, 4 the products and 5 the payments.
    private void showInvoiceSector(int tab) {
        // Only 3, 4 and 5 show anything. Any other tab, such as 2, hides all three layouts.
        llHeader.setVisibility(tab == 3 ? View.VISIBLE : View.GONE);
        llProducts.setVisibility(tab == 4 ? View.VISIBLE : View.GONE);
        llPayments.setVisibility(tab == 5 ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenInvoiceSectionEvent event) {
        if (event != null) {
            showInvoiceSector(event.getTabSelected());
        }
    }
}
