/*
 * A fragment for entering a sales invoice in three sections: header (date, client, status and
 * delivery), invoice rows, and payment. OpenInvoiceSectionEvent from the host switches between
 * these sections. Clients, delivery users and products are copied out of the local Realm database
 * when the view is created. Picker dialogs then fill the fragment's fields, which together with
 * the row list shared with InvoiceProductsAdapter hold all invoice state. Any change to the rows
 * or the payment recomputes the total, discount and paid-versus-owed difference. Saving validates,
 * builds an Invoice and possibly a Debt, writes them asynchronously, updates the stored debit and
 * per-product inventory, then navigates to the invoice list.
 */
package obtevik.al.bbd.home.sales;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import obtevik.al.bbd.R;
import obtevik.al.bbd.adapter.ClientsAdapter;
import obtevik.al.bbd.adapter.InvoiceProductsAdapter;
import obtevik.al.bbd.adapter.ProductsMiniAdapter;
import obtevik.al.bbd.data.MSharedPreferences;
import obtevik.al.bbd.data.event.AddProductsToInvoiceEvent;
import obtevik.al.bbd.data.event.CheckRecyclerViewEvent;
import obtevik.al.bbd.data.event.ChooseClientEvent;
import obtevik.al.bbd.data.event.CloseKeyboardEvent;
import obtevik.al.bbd.data.event.GetUserLocationEvent;
import obtevik.al.bbd.data.event.OpenInvoiceSectionEvent;
import obtevik.al.bbd.data.event.OpenNewFragmentEvent;
import obtevik.al.bbd.data.event.RequestUserLocationEvent;
import obtevik.al.bbd.data.event.SelectTabEvent;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.event.ShowFABEvent;
import obtevik.al.bbd.data.event.ShowHideFabEvent;
import obtevik.al.bbd.data.event.ShowSnackBarMessageEvent;
import obtevik.al.bbd.data.event.StartOneOffTaskEvent;
import obtevik.al.bbd.data.event.UpdateLocationOfClientEvent;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.data.models.api.DeliveryUser;
import obtevik.al.bbd.data.models.api.DiscountRestriction;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.InvoiceDetail;
import obtevik.al.bbd.data.models.api.InvoicePayment;
import obtevik.al.bbd.data.models.api.Product;
import obtevik.al.bbd.data.models.api.ProductClientPrice;
import obtevik.al.bbd.data.models.app.CustomInventoryItem;
import obtevik.al.bbd.engine.Functions;
import obtevik.al.bbd.engine.ObtevikEngine;
import obtevik.al.bbd.engine.OnItemSelectedListener;
import obtevik.al.bbd.engine.circularprogressbutton.CircularProgressButton;
import obtevik.al.bbd.engine.circularprogressbutton.OnAnimationEndListener;
import obtevik.al.bbd.home.clients.NewClientFragment;

import io.fabric.sdk.android.Fabric;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * The single onClick below serves the header buttons, payment controls and save button, telling
 * them apart by view id; each listener is attached in afterInitialization or prepareCPB.
 */
public class NewInvoiceFragment extends Fragment implements View.OnClickListener {

    private EditText etClientSearch, etNote, etDialogQTY, etDialogPrice, etDialogDiscount, etMiniSearch;
    private CheckBox cbPayAll;
    private RadioButton paymentMethodCash, paymentMethodBank;
    private RecyclerView rvClients, rvProducts, rvMiniProducts;

    private LinearLayout llHeader, llPrimaryView, llSecondaryView, dateBtn, clientBtn, statusBtn, deliveryUserBtn,
            deliveryTimeBtn, llProducts, deliveryInfo;

    private RelativeLayout llPayment;
    private TextView tvDate, tvClient, tvStatus, tvDeliveryUser, tvDeliveryTime, tvTotal, tvTotalPaid,
            tvTotalToBePaid, tvTotalDiscount, tvChosedProduct, tvTotalDifference, tvInfo;
    private CircularProgressButton saveBtn;

    private ClientsAdapter clientAdapter;
    private InvoiceProductsAdapter adapter;
    private ProductsMiniAdapter productsMiniAdapter;

    private ArrayList<Client> clientsList;
    private ArrayList<Product> miniProductList;
    private MaterialDialog mMaterialDialog;
    private Realm realm;

    /**
     * Client-specific prices keyed by product id, rebuilt by loadProductClientPrice whenever a
     * client is chosen; a missing key means the product's sale price is used.
     */
    private HashMap<Integer, ProductClientPrice> productClientPriceHashMap = new HashMap<>();

    /**
     * Filled by fillInvoiceModel just before saving and read inside the async Realm transaction in
     * tryToCreateInvoice, so it must be built before that transaction starts.
     */
    private Invoice newInvoice = null;
    private Debt newDebt = null;
    /**
     * selectedDate starts as the same instant as today, so an invoice saved without using the date
     * picker carries the time the fragment was created.
     */
    private DateTime today = new DateTime(), selectedDate = today;
    private ArrayList<Client> mClients = new ArrayList<>();
    private Client selectedClient = null;
    /**
     * Zero means no usable client; areFieldsFilled refuses to save in that case. It is also reset
     * to zero when a chosen client needs updating first.
     */
    private int selectedClientId = 0;
    private String selectedClientUuid = "";
    /**
     * True means the invoice counts as delivered now; false makes a delivery user and a delivery
     * time mandatory before saving.
     */
    private boolean isInvoiceDelivered = true;

    private ArrayList<DeliveryUser> mDeliveryUsers = new ArrayList<>();
    /**
     * Display names built in the same order as mDeliveryUsers, so the index picked in the
     * delivery-user dialog maps straight back to a DeliveryUser.
     */
    private ArrayList<String> mDeliveryUsersString = new ArrayList<>();
    private int selectedDeliveryUserId = 0;
    /**
     * The invoice rows; this same list is handed to InvoiceProductsAdapter, and every total,
     * discount check and inventory update reads from it.
     */
    private RealmList<InvoiceDetail> invoiceDetails = new RealmList<>();

    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<String> productStringList = new ArrayList<>();
    /**
     * The row being prepared in the add-product dialog; it is created when a product not yet on
     * the invoice is picked and added to the adapter on confirmation.
     */
    private InvoiceDetail newInvoiceDetail = null;
    /**
     * Empty until a payment radio button is tapped, then "Cash" or "Bank"; empty with a non-zero
     * paid amount blocks saving.
     */
    private String paymentMethod = "";

    private double totalPaid = 0;
    /**
     * Invoice-wide discount in percent; calculateDifference turns it into the currency amount held
     * in totalDiscount.
     */
    private double totalDiscountPercent = 0;
    private double totalDiscount = 0;
    /**
     * salesValueRestriction is the minimum non-negative invoice total read from preferences, 0
     * when unreadable; mPrice holds the price offered for the picked product.
     */
    private double salesValueRestriction = 0, mPrice = 0;

    /**
     * Last known user location from location events; saving is refused while it is null or has a
     * zero coordinate.
     */
    private LatLng userLocation = null;
    private boolean isTimeSet = false;
    /**
     * Product id picked in the add dialog, 0 when none is picked or the pick was rejected as a
     * duplicate.
     */
    private int selectedProduct = 0;
    /**
     * Set by fillInvoiceModel to say whether newDebt should be written with the invoice.
     */
    private boolean createDebt = false;
    /**
     * Time of the last accepted save tap, on the elapsedRealtime clock used for debouncing.
     */
    private long mLastClickTime = 0;

    public static NewInvoiceFragment newInstance() {
        return new NewInvoiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up with the fragment's context each time the fragment is created.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which fragment tag and toolbar title are active each time this screen
        // resumes.
        EventBus.getDefault().post(new SetFragmentTagEvent(
                "new_invoice_ft",
                getResources().getString(R.string.invoice_toolbar_new_invoice),
                0));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before posting the location request lets a GetUserLocationEvent sent in
        // reply reach this fragment.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new RequestUserLocationEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped the fragment receives no events, so location updates and client choices
        // posted then are not seen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_invoice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Realm must be open before LoadAllData runs, because execute() calls onPreExecute
        // synchronously on this thread and that queries Realm.
        initializeRealm();
        initializeComponents(view);

        // onPreExecute has already copied the data by the time execute() returns. The later
        // onPostExecute runs on the main thread after this method ends, so the adapter made in
        // afterInitialization exists when it is given the product map.
        LoadAllData loadAllData = new LoadAllData();
        loadAllData.execute();
        afterInitialization();

        // A client passed in through setSelectedClient before the view existed is applied now,
        // which also loads that client's product prices.
        if (selectedClient != null) {
            loadSelectedClientData(selectedClient.getId(), selectedClient.getUuid(), selectedClient.getName());
        }
        // The minimum sale value comes from shared preferences; if it cannot be parsed the
        // exception is logged and the minimum stays 0, so no non-negative total is blocked for
        // being too small.
        try {
            salesValueRestriction = Double.parseDouble(new MSharedPreferences(
                    getContext(),
                    "obtevik_shared_prefs").getString("sales_value_restriction"));

        } catch (Exception e) {
            Log.i("bbd_log_tag", "NewInvoiceFragment onViewCreated Exception: " + e.toString());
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

    /**
     * Header taps first close the keyboard and drop focus from the note field so the picker dialog
     * is not covered.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cpbNewInvoiceSave:
                // Taps on save within one second of the last accepted one are ignored; for
                // example, a second tap 400 ms later returns here without saving twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                tryToCreateInvoice();
                break;

            case R.id.llInvoiceHeaderDate:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNote.clearFocus();
                showChooseDateDialog();
                break;

            case R.id.llInvoiceHeaderClient:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNote.clearFocus();
                showChooseClientDialog();
                break;

            case R.id.llInvoiceHeaderStatus:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNote.clearFocus();
                showSetStatusDialog();
                break;

            case R.id.llInvoiceHeaderDeliveryUser:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNote.clearFocus();
                showChooseDeliveryUserDialog();
                break;

            case R.id.llInvoiceHeaderDeliveryTime:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                etNote.clearFocus();
                showTimePicker();
                break;

            // The radio buttons only record the method; the choice is checked at save time
            // together with the paid amount.
            case R.id.rbInvoicePaymentCash:
                paymentMethod = "Cash";
                break;

            case R.id.rbInvoicePaymentBank:
                paymentMethod = "Bank";
                break;

            case R.id.cbInvoicePaymentPayAll:
                // "Pay all" sets the paid amount to the total minus the discount last computed by
                // calculateDifference. For example, a total of 200 with a discount of 20 gives
                // 180. Unchecking resets it to 0.
                if (cbPayAll.isChecked()) {
                    totalPaid = totalSum() - totalDiscount;
                } else {
                    totalPaid = 0;
                }
                tvTotalPaid.setText(ObtevikEngine.formatAmount(totalPaid) + getResources().getString(R.string.global_currency_label));
                calculateDifference();

                break;

            // Tapping the paid amount opens a numeric input instead of editing in place.
            case R.id.tvInvoicePaymentTotalPaid:
                openSetPaidValueDialog();
                break;

        }
    }

    private void initializeRealm() {
        // Realm.init has to run before an instance can be opened with the app's configuration.
        Realm.init(getContext());
        realm = Realm.getInstance(ObtevikEngine.getRealmConfig());
    }

    /**
     * Only the fragment's own views are looked up here; the dialog views are found each time their
     * dialogs are built.
     */
    private void initializeComponents(View view) {
        llHeader = view.findViewById(R.id.llInvoiceHeader);
        dateBtn = view.findViewById(R.id.llInvoiceHeaderDate);
        tvDate = view.findViewById(R.id.tvInvoiceHeaderDate);
        clientBtn = view.findViewById(R.id.llInvoiceHeaderClient);
        tvClient = view.findViewById(R.id.tvInvoiceHeaderClient);
        statusBtn = view.findViewById(R.id.llInvoiceHeaderStatus);
        tvStatus = view.findViewById(R.id.tvInvoiceHeaderStatus);
        deliveryInfo = view.findViewById(R.id.llInvoiceHeaderDeliveryInfo);
        deliveryUserBtn = view.findViewById(R.id.llInvoiceHeaderDeliveryUser);
        tvDeliveryUser = view.findViewById(R.id.tvInvoiceHeaderDeliveryUser);
        deliveryTimeBtn = view.findViewById(R.id.llInvoiceHeaderDeliveryTime);
        tvDeliveryTime = view.findViewById(R.id.tvInvoiceHeaderDeliveryTime);
        etNote = view.findViewById(R.id.etInvoiceHeaderNote);

        llProducts = view.findViewById(R.id.llInvoiceProducts);
        tvTotal = view.findViewById(R.id.tvInvoiceProductsTotal);
        rvProducts = view.findViewById(R.id.rvInvoiceProducts);
        tvInfo = view.findViewById(R.id.tvInvoiceProductsInfo);

        llPayment = view.findViewById(R.id.rlInvoicePayment);
        paymentMethodCash = view.findViewById(R.id.rbInvoicePaymentCash);
        paymentMethodBank = view.findViewById(R.id.rbInvoicePaymentBank);
        cbPayAll = view.findViewById(R.id.cbInvoicePaymentPayAll);
        tvTotalPaid = view.findViewById(R.id.tvInvoicePaymentTotalPaid);
        tvTotalToBePaid = view.findViewById(R.id.tvInvoicePaymentTotalToBePaid);
        tvTotalDiscount = view.findViewById(R.id.tvInvoicePaymentDiscount);
        tvTotalDifference = view.findViewById(R.id.tvInvoicePaymentDifference);

        saveBtn = view.findViewById(R.id.cpbNewInvoiceSave);
    }

    private void afterInitialization() {
        tvDate.setText(ObtevikEngine.getDateToString(getContext(), today, 1));
        // The screen opens on the header section; the other sections are reached through
        // OpenInvoiceSectionEvent.
        showInvoiceSector(3);
        prepareRecyclerView();
        tvTotalPaid.setText(ObtevikEngine.formatAmount(totalPaid) + getResources().getString(R.string.global_currency_label));
        tvTotalDiscount.setText(ObtevikEngine.formatAmount(totalDiscount) + getResources().getString(R.string.global_currency_label));
        prepareCPB();
        dateBtn.setOnClickListener(this);
        clientBtn.setOnClickListener(this);

        // Supervisors cannot change the status: their invoices always start as to be delivered,
        // with the delivery fields visible and no listener on the status button. Other users start
        // as delivered and may change it.
        if (ObtevikEngine.isSupervisor()) {
            isInvoiceDelivered = false;
            tvStatus.setText(getResources().getString(R.string.invoice_status_to_be_delivered_label));
            deliveryInfo.setVisibility(View.VISIBLE);
        } else {
            deliveryInfo.setVisibility(View.GONE);
            statusBtn.setOnClickListener(this);
        }
        deliveryUserBtn.setOnClickListener(this);
        deliveryTimeBtn.setOnClickListener(this);

        paymentMethodCash.setOnClickListener(this);
        paymentMethodBank.setOnClickListener(this);
        cbPayAll.setOnClickListener(this);
        tvTotalPaid.setOnClickListener(this);
    }

    /**
     * Shows exactly one section: 3 header, 4 rows, 5 payment. Any other value leaves the views
     * unchanged. The FAB event asks for mode 1 only on the rows section.
     */
    private void showInvoiceSector(int sector) {
        switch (sector) {
            case 3:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                llHeader.setVisibility(View.VISIBLE);
                llProducts.setVisibility(View.GONE);
                llPayment.setVisibility(View.GONE);
                EventBus.getDefault().post(new ShowFABEvent(0));
                break;

            case 4:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                llHeader.setVisibility(View.GONE);
                llProducts.setVisibility(View.VISIBLE);
                llPayment.setVisibility(View.GONE);
                EventBus.getDefault().post(new ShowFABEvent(1));
                break;

            case 5:
                EventBus.getDefault().post(new CloseKeyboardEvent());
                llHeader.setVisibility(View.GONE);
                llProducts.setVisibility(View.GONE);
                llPayment.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new ShowFABEvent(0));
                break;
        }
    }

    private void prepareCPB() {
        // Indeterminate mode makes progress 50 show a spinner; 0 is the idle state, 100 success
        // and -1 error, as set elsewhere in this fragment.
        saveBtn.setIndeterminateProgressMode(true);
        saveBtn.setProgress(0);
        saveBtn.setOnClickListener(this);
        // The layout listener removes itself on the first layout pass; the branch picks the
        // removal method that exists on the running API level.
        saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Functions.hasJellyBeanMR1()) {
                    saveBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    saveBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Sets up the invoice rows list with dividers, swipe-to-delete and the shared invoiceDetails
     * list, then syncs the empty-state and totals.
     */
    private void prepareRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        rvProducts.setLayoutManager(lm);
        rvProducts.setItemAnimator(new DefaultItemAnimator());
        rvProducts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvProducts.setHasFixedSize(false);
        rvProducts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical scroll movement hides the FAB, and it reappears once scrolling
                // stops.
                if (dy > 0 || dy < 0) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, false));
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new ShowHideFabEvent(1, true));
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        setUpItemTouchHelper();
        ObtevikEngine.setUpAnimationDecoratorHelper(getContext(), rvProducts);

        // The adapter gets the same invoiceDetails list the fragment sums over, so additions
        // through the adapter show up in totalSum.
        adapter = new InvoiceProductsAdapter(invoiceDetails,true);
        rvProducts.setAdapter(adapter);

        checkRecyclerView();
    }

    /**
     * Swipe-to-delete for the product rows: a swiped row is marked as pending removal and a red
     * background with an x mark is drawn behind it while it is being swiped.
     */
    private void setUpItemTouchHelper() {
        // Only left swipes are enabled; drag directions are 0, so rows cannot be reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            // Set by init, which runs lazily on the first draw so the drawables are loaded once
            // with a live context.
            boolean initiated;

            private void init() {
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_red_board_shape);
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) getActivity().getResources().getDimension(R.dimen.global_unit_normal);
                initiated = true;
            }

            // we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // A row already marked for removal returns no swipe directions, so it cannot be swiped
            // a second time.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (adapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // The swiped row is only marked as pending removal in the adapter; the actual removal
            // is left to the adapter.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                adapter.pendingRemoval(swipedPosition);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // skip view holders that are no longer bound to a position
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                // The drawables are created on the first draw rather than in the constructor, and
                // reused for every later frame.
                if (!initiated) {
                    init();
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // The bounds just set run from the item's right edge leftward by the swipe
                // distance. For example, a right edge of 1080 and a dX of -300 fill x 780 to 1080
                // with the red background.
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The x mark is right-aligned inside the item with xMarkMargin padding and centred
                // vertically. For example, an item from 100 to 196 with a 24-pixel icon puts its
                // top at 100 + (96 - 24) / 2 = 136.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // The default drawing runs last, so the translated row is painted over the
                // background and the mark.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(rvProducts);
    }

    /**
     * Refreshes the rows section from invoiceDetails: the list or the empty-state text, and the
     * total and to-be-paid amounts. It then recomputes the discount and difference. The null
     * checks let it be called from an event before the views exist.
     */
    private void checkRecyclerView() {
        if (rvProducts != null && tvInfo != null) {
            if (invoiceDetails != null && invoiceDetails.size() > 0) {
                rvProducts.setVisibility(View.VISIBLE);
                tvInfo.setVisibility(View.GONE);
                double total = totalSum();
                tvTotal.setText(ObtevikEngine.formatAmount(total) + getResources().getString(R.string.global_currency_label));
                tvTotalToBePaid.setText(ObtevikEngine.formatAmount(total) + getResources().getString(R.string.global_currency_label));
            } else {
                tvTotal.setText(ObtevikEngine.formatAmount(0) + getResources().getString(R.string.global_currency_label));
                tvTotalToBePaid.setText(ObtevikEngine.formatAmount(0) + getResources().getString(R.string.global_currency_label));
                rvProducts.setVisibility(View.GONE);
                tvInfo.setVisibility(View.VISIBLE);
            }

            calculateDifference();
        }
    }

    /**
     * Runs on the main thread from LoadAllData.onPreExecute. It appends to the lists rather than
     * replacing them, so each call adds another copy of every record.
     */
    private void loadDataFromRealm() {
        RealmResults<Client> clientRealmResults = realm.where(Client.class).findAll();
        // copyFromRealm gives detached objects, so the lists stay readable off the Realm thread in
        // doInBackground.
        mClients.addAll(realm.copyFromRealm(clientRealmResults));

        RealmResults<DeliveryUser> deliveryUserRealmResults = realm.where(DeliveryUser.class).findAll();
        mDeliveryUsers.addAll(realm.copyFromRealm(deliveryUserRealmResults));

        RealmResults<Product> productRealmResults = realm.where(Product.class).findAll();
        productList.addAll(realm.copyFromRealm(productRealmResults));
    }

    /**
     * The picker opens on the creation-time date; a chosen date is accepted only if it is not in
     * the past.
     */
    private void showChooseDateDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The new DateTime keeps the current time of day, so choosing today lands
                        // at about now and passes the check below, while yesterday lands about a
                        // day ago and is rejected.
                        DateTime dateTime = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                        // The 15-second allowance keeps a pick of today from being rejected by the
                        // few seconds between building the time and comparing it with now.
                        if (dateTime.plusSeconds(15).isBeforeNow()) {
                            ObtevikEngine.playYoyo(tvDate);
                            EventBus.getDefault().post(new ShowSnackBarMessageEvent(
                                    String.valueOf(getResources().getString(R.string.snackbar_date_invalid)),
                                    false));
                        } else {
                            selectedDate = dateTime;
                            tvDate.setText(ObtevikEngine.getDateToString(getContext(), selectedDate, 1));
                        }
                    }
                },
                today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());
        datePickerDialog.show();
    }

    /**
     * The dialog lists the names built by prepareDeliveryUsers; the tapped index is looked up in
     * mDeliveryUsers to get the id saved with an undelivered invoice.
     */
    private void showChooseDeliveryUserDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(R.string.invoice_header_dialog_delivery_user_title)
                .items(mDeliveryUsersString)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        selectedDeliveryUserId = mDeliveryUsers.get(which).getId();
                        tvDeliveryUser.setText(String.valueOf(text));
                    }
                });
        builder.show();
    }

    /**
     * Replaces the name list each time with "first last" per user, keeping the order of
     * mDeliveryUsers. It is called from doInBackground, so the dialog shows names only after
     * LoadAllData has finished.
     */
    private void prepareDeliveryUsers() {
        mDeliveryUsersString = new ArrayList<>();
        for (DeliveryUser deliveryUser : mDeliveryUsers) {
            mDeliveryUsersString.add(deliveryUser.getFirstName() + " " + deliveryUser.getLastName());
        }
    }

    /**
     * Rebuilds the client price map from scratch for the given client id; if two prices exist for
     * one product, the later one in the result wins.
     */
    private void loadProductClientPrice(int clientId) {
        productClientPriceHashMap = new HashMap<>();
        ArrayList<ProductClientPrice> productClientPricesArray = new ArrayList<>();
        RealmResults<ProductClientPrice> productClientPrices = realm.where(ProductClientPrice.class).equalTo("clientId", clientId).findAll();
        productClientPricesArray.addAll(realm.copyFromRealm(productClientPrices));

        for (ProductClientPrice productClientPrice : productClientPricesArray) {
            productClientPriceHashMap.put(productClientPrice.getProductId(), productClientPrice);
        }
    }

    /**
     * Item 0 of the status array means delivered and hides the delivery fields; any other item
     * means not delivered and shows them, which makes delivery user and time required.
     */
    private void showSetStatusDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(R.string.invoice_header_dialog_status_title)
                .items(R.array.invoice_statuses_arrays)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            isInvoiceDelivered = true;
                            deliveryInfo.setVisibility(View.GONE);

                        } else {
                            isInvoiceDelivered = false;
                            deliveryInfo.setVisibility(View.VISIBLE);
                        }
                        tvStatus.setText(String.valueOf(text));
                    }
                });
        builder.show();
    }

    /**
     * The picker opens at the current time in the device's 12- or 24-hour style. The chosen time
     * only sets the label, and fillInvoiceModel saves that label text for undelivered invoices.
     */
    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The delivery-time check in areFieldsFilled relies on this flag, not on
                        // the label text.
                        isTimeSet = true;
                        tvDeliveryTime.setText(
                                String.format(Locale.ENGLISH, "%02d", hourOfDay) + ":" +
                                        String.format(Locale.ENGLISH, "%02d", minute));
                    }
                },
                new DateTime().getHourOfDay(),
                new DateTime().getMinuteOfHour(),
                DateFormat.is24HourFormat(getContext()));
        timePickerDialog.show();
    }

    private void loadProductsIntoLists(HashMap<Integer, Product> productHashMap) {
        // The first string is a "choose" prompt, so product i of productList appears at index i +
        // 1.
        productStringList.add(getResources().getString(R.string.search_dialog_choose));

        for (Product product : productList) {
            productStringList.add(product.getName() + " - " + ObtevikEngine.formatAmount(product.getSalePrice()));
            // Products are keyed by id; after LoadAllData the adapter receives this map.
            productHashMap.put(product.getId(), product);
        }
    }

    /**
     * Host-driven section switch; the value is passed to showInvoiceSector.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OpenInvoiceSectionEvent openInvoiceSectionEvent) {
        if (openInvoiceSectionEvent != null) {
            showInvoiceSector(openInvoiceSectionEvent.getTabSelected());
        }
    }

    /**
     * Sums each row's stored total, which already has the row discount applied; an empty or null
     * list gives 0.
     */
    private double totalSum() {
        double sum = 0;
        if (invoiceDetails != null && invoiceDetails.size() != 0) {
            for (InvoiceDetail invoiceDetail : invoiceDetails) {
                sum = sum + invoiceDetail.getTotal();
            }
        }
        return sum;
    }

    /**
     * The host's add action opens the add-product dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(AddProductsToInvoiceEvent addProductsToInvoiceEvent) {
        if (addProductsToInvoiceEvent != null) {
            showAddInvoiceItemDialog();
        }
    }

    /**
     * Lets other components, such as the adapter after a removal, ask for the totals and empty
     * state to be refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CheckRecyclerViewEvent checkRecyclerViewEvent) {
        if (checkRecyclerViewEvent != null) {
            checkRecyclerView();
        }
    }

    /**
     * Recomputes the discount from the current total and percent, then colours the difference:
     * primary when exact, red when underpaid, green when overpaid. For example, total 200, 10
     * percent and paid 150 give a discount of 20 and a difference of 150 + 20 - 200 = -30, shown
     * in red.
     */
    private void calculateDifference() {
        double total = totalSum();
        totalDiscount = total * totalDiscountPercent / 100;
        double difference = totalPaid + totalDiscount - total;

        if (difference == 0) {
            tvTotalDifference.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        } else if (difference < 0) {
            tvTotalDifference.setTextColor(ContextCompat.getColor(getContext(), R.color.red_A400));
        } else if (difference > 0) {
            tvTotalDifference.setTextColor(ContextCompat.getColor(getContext(), R.color.green_A400));
        }
        tvTotalDiscount.setText(ObtevikEngine.formatAmount(totalDiscount) + getResources().getString(R.string.global_currency_label));
        tvTotalDifference.setText(ObtevikEngine.formatAmount(difference) + getResources().getString(R.string.global_currency_label));
    }

    /**
     * Input that does not parse as a number is logged and ignored, leaving the paid amount as it
     * was. No limit is applied here; areFieldsFilled checks the paid amount against the total at
     * save time.
     */
    private void openSetPaidValueDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.invoice_payment_total_paid_dialog_title)
                .content(R.string.invoice_payment_total_paid_dialog_content)
                .inputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER)
                .input(R.string.meeting_offer_price_hint, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        try {
                            double value = Double.parseDouble(String.valueOf(input));
                            totalPaid = value;
                            tvTotalPaid.setText(ObtevikEngine.formatAmount(totalPaid) + getResources().getString(R.string.global_currency_label));
                            calculateDifference();

                        } catch (Exception e) {
                            Log.i("bbd_log_tag", "NewInvoiceFragment openSetPaidValueDialog Exception: " + e.toString());
                        }
                    }
                })
                .show();
    }

    /**
     * Shown at save time when the paid amount breaks the rules checked in areFieldsFilled.
     */
    private void showPaidAmountExceedTotal() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.app_name)
                .content(getResources().getString(R.string.invoice_sale_paid_amount_exceeded_content))
                .positiveText(R.string.dialog_neutral_ok)
                .show();
    }

    /**
     * The first argument is the discount percent allowed for the matching total range, the second
     * that range's upper bound.
     */
    private void showDiscountNotAllowed(double discount, double restriction) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.app_name)
                .content(getResources().getString(
                        R.string.invoice_discount_not_allowed_content,
                        String.valueOf(discount),
                        String.valueOf(restriction)))
                .positiveText(R.string.dialog_neutral_ok)
                .show();
    }

    /**
     * The checks short-circuit in order, so a location request is sent only once the fields pass,
     * and the discount rules are read only after both.
     */
    private void tryToCreateInvoice() {
        final String notes = String.valueOf(etNote.getText());
        final double total = totalSum();
        if (areFieldsFilled(total) && isGPSEnabled() && isDiscountOk(total)) {
            // Setting 0 before 50 moves the button out of any earlier error or success state
            // before the spinner starts.
            saveBtn.setProgress(0);
            saveBtn.setProgress(50);
            // newInvoice, newDebt and createDebt must be filled before the transaction below reads
            // them on Realm's background thread.
            fillInvoiceModel(notes, total);

            // The transaction writes the invoice, the debt when one is needed, and the location of
            // the selected client if that client still has both coordinates at 0. The callbacks
            // then run back on this thread.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    bgRealm.copyToRealmOrUpdate(newInvoice);

                    if (createDebt) {
                        bgRealm.copyToRealmOrUpdate(newDebt);
                    }

                    // Only a client with this uuid whose latitude and longitude are both 0
                    // matches; it gets the user's location and is marked unsynced so the change is
                    // sent later.
                    Client client = bgRealm.where(Client.class)
                            .equalTo("uuid", selectedClientUuid)
                            .equalTo("latitude", Double.parseDouble("0"))
                            .equalTo("longitude", Double.parseDouble("0")).findFirst();

                    if (client != null) {
                        client.setLatitude(userLocation.latitude);
                        client.setLongitude(userLocation.longitude);
                        client.setSync(false);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // The unpaid part of this invoice is added to the stored running debit. For
                    // example, an existing debit of 500 and an invoice of 200 with 150 paid store
                    // 550.
                    double unpaidAmount = total - totalPaid;
                    MSharedPreferences mSharedPreferences = new MSharedPreferences(
                            getContext(),
                            "obtevik_shared_prefs");
                    float actualDebit = mSharedPreferences.getFloat("actual_debit");
                    // The float plus double sum is a double; going through its string form turns
                    // it back into a float for storage.
                    float newDebit = Float.parseFloat(String.valueOf(actualDebit + unpaidAmount));
                    mSharedPreferences.putFloat("actual_debit", newDebit);

                    // Each row starts its own async transaction on the matching inventory item,
                    // whose id equals the row's product id. Errors in these are only logged and do
                    // not undo the saved invoice.
                    for (final InvoiceDetail invoiceDetail : invoiceDetails) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm bgRealm) {
                                CustomInventoryItem customInventoryItem = bgRealm.where(CustomInventoryItem.class)
                                        .equalTo("id", invoiceDetail.getProductId())
                                        .findFirst();
                                if (customInventoryItem != null) {
                                    // For example, an item with initial 20 and sold 5 that gets a
                                    // row amount of 3 becomes sold 8 and actual 12.
                                    double soldAmount = customInventoryItem.getSoldAmount() + invoiceDetail.getAmount();
                                    double actualAmount = customInventoryItem.getInitialAmount() - soldAmount;
                                    customInventoryItem.setSoldAmount(soldAmount);
                                    customInventoryItem.setActualAmount(actualAmount);
                                }
                            }
                        }, null, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                Log.i("bbd_log_tag",
                                        "NewInvoiceFragment tryToCreateInvoice updatingCarInventory RealmOnError Exception: "
                                                + error.toString());
                            }
                        });
                    }

                    // Posted right after the inventory transactions are queued, without waiting
                    // for them to finish.
                    EventBus.getDefault().post(new StartOneOffTaskEvent(3));
                    // Shows success after 750 ms. The list screen opens after 1250 ms, leaving
                    // time for the button's success state to appear first.
                    callOnSuccessCPB();
                    openInvoicesFragment();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // A failed write leaves the fragment's fields intact and re-enables the button
                    // through showErrorMessage, so the user can try again.
                    Log.i("bbd_log_tag", "NewInvoiceFragment tryToCreateInvoice RealmOnError Exception: " + error.toString());
                    showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_api_request_failed)));
                }
            });
        }
    }

    /**
     * A null location or one with a zero coordinate counts as unavailable. A new location request
     * is posted and the button shows the error state.
     */
    private boolean isGPSEnabled() {
        if (userLocation == null || userLocation.latitude == 0 || userLocation.longitude == 0) {
            EventBus.getDefault().post(new RequestUserLocationEvent());
            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_no_gps_error_message)));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picks the discount cap from the stored ranges whose min and max enclose the total; if
     * several match, the last one in result order wins. Each row's discount percent must not
     * exceed it. When no rules are stored at all, every discount passes. When rules exist but none
     * match, the cap stays 0, so any row discount above 0 fails.
     */
    private boolean isDiscountOk(double total) {
        boolean isDiscountOk = true;
        double maxRestriction = 0, restriction = 0;
        RealmResults<DiscountRestriction> discountRestrictionRealmResults = realm.where(DiscountRestriction.class).findAll();

        if (discountRestrictionRealmResults != null && discountRestrictionRealmResults.size() != 0) {
            for (DiscountRestriction discountRestriction : discountRestrictionRealmResults) {
                if (total >= discountRestriction.getMin() && total <= discountRestriction.getMax()) {
                    restriction = discountRestriction.getDiscount();
                    maxRestriction = discountRestriction.getMax();
                }
            }

            if (invoiceDetails != null && invoiceDetails.size() != 0) {
                for (InvoiceDetail invoiceDetail : invoiceDetails) {
                    // For example, with a cap of 10 a row at 10 passes and a row at 12 fails.
                    if (invoiceDetail.getDiscount() > restriction) {
                        isDiscountOk = false;
                    }
                }
            }
        }
        if (!isDiscountOk) {
            showDiscountNotAllowed(restriction, maxRestriction);
        }
        return isDiscountOk;
    }

    /**
     * Runs every save rule and, on failure, points the user at what is wrong before returning
     * false. The rules are: a client and a date are set; a non-negative total reaches the minimum
     * unless the user's sector id is 3; the debit limit holds; the paid amount fits the total; a
     * non-zero payment has a method; and an undelivered invoice has a delivery user and time.
     */
    private boolean areFieldsFilled(double total) {
        int debitOk = 0;
        if (total > 0) {
            MSharedPreferences mSharedPreferences = new MSharedPreferences(getContext(), "obtevik_shared_prefs");
            double maxDebitAllowed = mSharedPreferences.getFloat("debit_limit");
            double actualDebit = mSharedPreferences.getFloat("actual_debit");
            // The debit after this invoice is what stays unpaid plus the stored debit. For
            // example, total 300, paid 100 and stored 500 give 700, which fails a limit of 600.
            double debitLeft = total - totalPaid + actualDebit;
            if (debitLeft > maxDebitAllowed) {
                debitOk = 0;
            } else {
                debitOk = 1;
            }
        } else {
            debitOk = 1;
        }

        int paidValueOk = 0;
        // A non-negative total allows any paid amount up to the total; a negative total requires
        // nothing paid. For example, total 200 with 250 paid fails.
        if ((total >= 0 && totalPaid <= total) || (total < 0 && totalPaid == 0)) {
            paidValueOk = 1;
        } else {
            paidValueOk = 0;
        }

        if (selectedClientId == 0 || selectedDate == null || ((total >= 0) && (total < salesValueRestriction && ObtevikEngine.getUser().getSectorId() != 3)) ||
                debitOk == 0 || paidValueOk == 0 || (paymentMethod.equalsIgnoreCase("") && totalPaid != 0) ||
                (!isInvoiceDelivered && (selectedDeliveryUserId == 0 || !isTimeSet))) {

            // pleaseWait records whether a header field has already been highlighted. The
            // rows-section hints below are shown only if none was, so the user is sent to one tab
            // at a time.
            boolean pleaseWait = false;
            if (selectedClientId == 0) {
                EventBus.getDefault().post(new SelectTabEvent(0));
                ObtevikEngine.playYoyo(clientBtn);
                pleaseWait = true;
            }

            if (selectedDate == null) {
                EventBus.getDefault().post(new SelectTabEvent(0));
                ObtevikEngine.playYoyo(dateBtn);
                pleaseWait = true;
            }

            if (!isInvoiceDelivered) {
                if (selectedDeliveryUserId == 0) {
                    EventBus.getDefault().post(new SelectTabEvent(0));
                    ObtevikEngine.playYoyo(deliveryUserBtn);
                    pleaseWait = true;
                }

                if (!isTimeSet) {
                    EventBus.getDefault().post(new SelectTabEvent(0));
                    ObtevikEngine.playYoyo(deliveryTimeBtn);
                    pleaseWait = true;
                }
            }

            // An empty invoice (total 0) points at the empty-rows text. A positive total under the
            // minimum opens the dialog explaining the limit instead.
            if (total == 0) {
                if (!pleaseWait) {
                    EventBus.getDefault().post(new SelectTabEvent(1));
                    ObtevikEngine.playYoyo(tvInfo);
                    pleaseWait = true;
                }

            } else if (total > 0 && total < salesValueRestriction) {
                if (!pleaseWait) {
                    EventBus.getDefault().post(new SelectTabEvent(1));
                    openSaleNotAllowedDialog();
                    pleaseWait = true;
                }
            }

            // The debit and paid-amount dialogs appear whenever those checks fail, regardless of
            // pleaseWait.
            if (debitOk == 0) {
                EventBus.getDefault().post(new SelectTabEvent(1));
                ObtevikEngine.playYoyo(tvInfo);
                openDebitExceededDialog();
            }

            if (paidValueOk == 0) {
                showPaidAmountExceedTotal();
            }

            // The payment buttons are shaken whenever no method is picked and no header field was
            // flagged, even if the save failed for another reason.
            if (paymentMethod.equalsIgnoreCase("") && !pleaseWait) {
                ObtevikEngine.playYoyo(paymentMethodCash);
                ObtevikEngine.playYoyo(paymentMethodBank);
            }

            // The generic snackbar is posted on every failure, also putting the save button into
            // its error state.
            showErrorMessage(String.valueOf(getResources().getString(R.string.snackbar_fill_all_fields)));
            return false;
        } else {
            return true;
        }
    }

    private void openSaleNotAllowedDialog() {
        // The minimum is shown truncated to a whole number; for example, 150.7 is shown as 150.
        new MaterialDialog.Builder(getContext())
                .title(R.string.app_name)
                .content(getResources().getString(R.string.invoice_sale_not_allowed_content, (int) salesValueRestriction))
                .positiveText(R.string.dialog_neutral_ok)
                .show();
    }

    private void openDebitExceededDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.app_name)
                .content(getResources().getString(R.string.invoice_sale_debit_exceeded_content))
                .positiveText(R.string.dialog_neutral_ok)
                .show();
    }

    /**
     * Builds the invoice, its optional payment and a debt record from the fragment's fields. It
     * then picks the status ids from how much was paid and sets createDebt for the save
     * transaction.
     */
    private void fillInvoiceModel(String notes, double total) {
        newInvoice = new Invoice();

        Number maxId = realm.where(Invoice.class).max("id");
        int nextID = (maxId != null) ? maxId.intValue() + 1 : 0;
        // The id is taken above the highest stored invoice id, so it is larger than every existing
        // one; an empty table gives 1.
        newInvoice.setId(nextID + 1);
        newInvoice.setUuid(ObtevikEngine.generateUUID());
        newInvoice.setUserId(ObtevikEngine.getUser().getId());

        newInvoice.setClientId(selectedClientId);
        newInvoice.setClientUuid(selectedClientUuid);
        newInvoice.setDate(selectedDate.toDate());
        newInvoice.setSortDate(selectedDate.toDate());
        newInvoice.setNotes(notes);

        newInvoice.setPaymentMethod(paymentMethod);
        newInvoice.setValue(total);
        newInvoice.setDiscount(totalDiscountPercent);
        newInvoice.setLatitude(userLocation.latitude);
        newInvoice.setLongitude(userLocation.longitude);
        newInvoice.setDelivered(isInvoiceDelivered);

        // A delivered invoice is delivered by the current user at the current time, e.g. "09:05";
        // otherwise the chosen delivery user and the picker's label are saved.
        if (isInvoiceDelivered) {
            DateTime deliveryTime = new DateTime();
            newInvoice.setDeliveryUserId(ObtevikEngine.getUser().getId());
            newInvoice.setDeliveryTime(String.format(Locale.ENGLISH, "%02d", deliveryTime.getHourOfDay()) + ":" + String.format(Locale.ENGLISH, "%02d", deliveryTime.getMinuteOfHour()));
        } else {
            newInvoice.setDeliveryUserId(selectedDeliveryUserId);
            newInvoice.setDeliveryTime(String.valueOf(tvDeliveryTime.getText()));
        }

        // The invoice keeps the same row list the adapter shows, not a copy.
        newInvoice.setDetails(invoiceDetails);

        // A payment record is attached only when something was paid, with an id above the highest
        // stored payment id and the invoice's method and date.
        if (totalPaid > 0) {
            InvoicePayment invoicePayment = new InvoicePayment();
            Number maxId2 = realm.where(InvoicePayment.class).max("id");
            int nextID2 = (maxId2 != null) ? maxId2.intValue() + 1 : 0;
            invoicePayment.setId(nextID2 + 1);
            invoicePayment.setUserId(ObtevikEngine.getUser().getId());
            invoicePayment.setAmount(totalPaid);
            invoicePayment.setPaymentMethod(paymentMethod);
            invoicePayment.setDate(selectedDate.toDate());

            RealmList<InvoicePayment> invoicePayments = new RealmList<>();
            invoicePayments.add(invoicePayment);
            newInvoice.setPayments(invoicePayments);
        }

        newDebt = new Debt();
        // The debt shares the invoice's id and takes the client name from the header label.
        newDebt.setId(newInvoice.getId());
        newDebt.setUserFullname(ObtevikEngine.getUser().getFirstName() + " " + ObtevikEngine.getUser().getLastName());
        newDebt.setClientId(newInvoice.getClientId());
        newDebt.setClientName(String.valueOf(tvClient.getText()));
        newDebt.setSortDate(selectedDate.toDate());
        newDebt.setInvoiceNo("N/A");
        // Nothing paid gives status 11 with the whole total as debt. Paid plus discount equal to
        // the total gives status 6 and no debt. Anything else gives status 10 with the remainder
        // as debt. For example, total 200, discount 20 and paid 100 leave a debt of 80.
        if (totalPaid == 0) {
            newInvoice.setStatusId(11);
            newInvoice.setStatus(ObtevikEngine.getStatusString(11));

            newDebt.setDebt(total);
            createDebt = true;
        } else if (totalPaid + totalDiscount == total) {
            newInvoice.setStatusId(6);
            newInvoice.setStatus(ObtevikEngine.getStatusString(6));
            createDebt = false;
        } else {
            newInvoice.setStatusId(10);
            newInvoice.setStatus(ObtevikEngine.getStatusString(10));
            newDebt.setDebt(total - (totalPaid + totalDiscount));
            createDebt = true;
        }

        // A negative total overrides the choice above: status 6 and no debt record.
        if (total < 0) {
            newInvoice.setStatusId(6);
            newInvoice.setStatus(ObtevikEngine.getStatusString(6));
            createDebt = false;
        }

        // The delivery status id follows the header status: 8 when delivered, 9 otherwise.
        if (isInvoiceDelivered) {
            newInvoice.setDeliveryStatusId(8);
        } else {
            newInvoice.setDeliveryStatusId(9);
        }
    }

    /**
     * Puts the save button into its error state and re-enables it before showing the message, so
     * every failed attempt can be retried.
     */
    private void showErrorMessage(String errorMSG) {
        saveBtn.setProgress(-1);
        saveBtn.setEnabled(true);
        EventBus.getDefault().post(new ShowSnackBarMessageEvent(errorMSG, false));
    }

    /**
     * Clears the save button's animation once its success animation ends.
     */
    private OnAnimationEndListener onAnimationEndListener = new OnAnimationEndListener() {
        @Override
        public void onAnimationEnd() {
            saveBtn.clearAnimation();
        }
    };

    /**
     * The wait runs on a plain thread so the main thread is not blocked; the button is then
     * switched to success and disabled on the UI thread, so the same invoice cannot be saved
     * again.
     */
    private void callOnSuccessCPB() {
        Thread t1 = new Thread() {
            public void run() {
                try {
                    sleep(750);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewInvoiceFragment thread Exception: " + e.toString());
                } finally {
                    // The screen may have been left during the sleep; then there is no button to update.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress 100 is the success state of the circular button.
                                saveBtn.setProgress(100);
                                saveBtn.setAnimationListener(onAnimationEndListener);
                                saveBtn.setEnabled(false);
                            }
                        });
                    }
                }
            }
        };
        t1.start();
    }

    /**
     * After 1250 ms the host is asked to show a fresh invoice list. The event is posted from this
     * background thread, even when the sleep is interrupted.
     */
    private void openInvoicesFragment() {
        Thread t1 = new Thread() {
            public void run() {
                try {
                    sleep(1250);
                } catch (InterruptedException e) {
                    Log.i("bbd_log_tag", "NewInvoiceFragment thread Exception: " + e.toString());
                } finally {
                    // Posted in finally so an interrupted sleep still navigates.
                    EventBus.getDefault().post(new OpenNewFragmentEvent(InvoicesFragment.newInstance()));
                }
            }
        };
        t1.start();
    }

    /**
     * Runs on whichever thread posts the event. A null location is ignored, keeping the last known
     * one.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(GetUserLocationEvent getUserLocationEvent) {
        if (getUserLocationEvent != null) {
            if (getUserLocationEvent.getUserLocation() != null) {
                userLocation = getUserLocationEvent.getUserLocation();
            }
        }
    }

    /**
     * Builds the add-product dialog. autoDismiss is off, so the dialog stays open when validation
     * fails and closes only on a valid addition.
     */
    private void showAddInvoiceItemDialog() {
        // Each dialog starts with no product picked, so confirming without a pick is rejected.
        selectedProduct = 0;
        mMaterialDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.add_invoice_product_dialog_title)
                .customView(R.layout.add_invoice_item_dialog, false)
                .positiveText(R.string.dialog_positive_add)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String qty = String.valueOf(etDialogQTY.getText());
                        String price = String.valueOf(etDialogPrice.getText());
                        String discount = String.valueOf(etDialogDiscount.getText());
                        // An empty discount field is treated as 0 percent.
                        if (discount == null || discount.equalsIgnoreCase("")) {
                            discount = "0";
                        }
                        // newInvoiceDetail was created when the product was picked, since a
                        // non-zero selectedProduct is only left by the branch that creates it.
                        if (proceedWithAddition(qty, price, discount)) {
                            mMaterialDialog.dismiss();
                            newInvoiceDetail.setAmount(Double.parseDouble(qty));
                            newInvoiceDetail.setProductPrice(Double.parseDouble(String.valueOf(price)));
                            newInvoiceDetail.setDiscount(Double.parseDouble(discount));

                            // The row total is price times quantity minus the row discount. For
                            // example, price 50, quantity 3 and 10 percent give 150 - 15 = 135.
                            newInvoiceDetail.setTotal(newInvoiceDetail.getProductPrice() * newInvoiceDetail.getAmount());
                            newInvoiceDetail.setTotal(newInvoiceDetail.getTotal() - (newInvoiceDetail.getTotal() * newInvoiceDetail.getDiscount() / 100));

                            newInvoiceDetail.setStatusId(1);
                            newInvoiceDetail.setStatus(ObtevikEngine.getStatusString(1));

                            adapter.add(newInvoiceDetail);
                        }
                    }
                })
                .autoDismiss(false)
                .build();

        // The dialog has two panes: the fields pane and a search pane. Tapping the product field
        // swaps to search, and picking a product swaps back.
        View view = mMaterialDialog.getCustomView();
        if (view != null) {
            llPrimaryView = view.findViewById(R.id.search_primary);
            LinearLayout llSearchProduct = view.findViewById(R.id.llSearchProduct);
            llSearchProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llPrimaryView.setVisibility(View.GONE);
                    llSecondaryView.setVisibility(View.VISIBLE);
                }
            });

            tvChosedProduct = view.findViewById(R.id.tvSearchProductValue);
            etDialogQTY = view.findViewById(R.id.etProductQty);
            etDialogPrice = view.findViewById(R.id.etProductPrice);
            // Non-admin users cannot type a price, so the field keeps the sale or client price
            // filled in on selection.
            if (!ObtevikEngine.isAdmin()) {
                etDialogPrice.setKeyListener(null);
            }

            etDialogDiscount = view.findViewById(R.id.etProductDiscount);

            llSecondaryView = view.findViewById(R.id.search_secondary);
            etMiniSearch = view.findViewById(R.id.etProductsMiniSearch);
            rvMiniProducts = view.findViewById(R.id.rvProductsMini);

            // The search list starts with the first 25 products sorted by name.
            implementTextWatcherToMiniEditText();
            implementAdapterToMiniRecyclerView();
            loadProductsDataFromRealm(null);
        }
        mMaterialDialog.show();
    }

    /**
     * Every field is checked so each invalid one is shaken at once. The fields are only checked
     * after a product is picked. Quantity and price must be non-empty and non-zero, and the
     * discount must be under 100, so 99.5 passes and 100 fails.
     */
    private boolean proceedWithAddition(String qty, String price, String discount) {
        boolean productsOk = false, qtyOk = false, priceOk = false, discountOk = false;

        if (selectedProduct == 0) {
            ObtevikEngine.playYoyo(tvChosedProduct);
        } else {
            productsOk = true;

            if (qty == null || qty.equalsIgnoreCase("") || Double.parseDouble(qty) == 0) {
                ObtevikEngine.playYoyo(etDialogQTY);
            } else {
                qtyOk = true;
            }

            if (Double.parseDouble(discount) >= 100) {
                ObtevikEngine.playYoyo(etDialogDiscount);
            } else {
                discountOk = true;
            }

            if (price == null || price.equalsIgnoreCase("") || Double.parseDouble(price) == 0) {
                ObtevikEngine.playYoyo(etDialogPrice);
            } else {
                priceOk = true;
            }
        }
        return (productsOk && qtyOk && priceOk && discountOk);

    }

    /**
     * Each edit reloads the product list: an empty field shows all products, other text filters by
     * name or code.
     */
    private void implementTextWatcherToMiniEditText() {
        etMiniSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = String.valueOf(s);
                    if (text.equalsIgnoreCase("")) {
                        loadProductsDataFromRealm(null);
                    } else {
                        loadProductsDataFromRealm(text);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The adapter may start with a null list; loadProductsDataFromRealm creates it and hands it
     * over. The selection listener fills the dialog fields for a new product and resets them when
     * the product is already on the invoice or the pick is not a Product.
     */
    private void implementAdapterToMiniRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        rvMiniProducts.setLayoutManager(lm);
        rvMiniProducts.setItemAnimator(new DefaultItemAnimator());
        rvMiniProducts.setHasFixedSize(false);

        productsMiniAdapter = new ProductsMiniAdapter(miniProductList);
        rvMiniProducts.setAdapter(productsMiniAdapter);

        productsMiniAdapter.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(Object o) {
                EventBus.getDefault().post(new CloseKeyboardEvent());
                if (o instanceof Product) {
                    Product product = (Product) o;
                    tvChosedProduct.setText(product.getName());
                    selectedProduct = product.getId();

                    // Each product may appear in only one row, so a product already on the invoice
                    // is refused.
                    boolean found = false;
                    for (InvoiceDetail invoiceDetail : invoiceDetails) {
                        if (invoiceDetail.getProductId() == product.getId()) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        newInvoiceDetail = new InvoiceDetail();

                        // The first row takes an id above the highest stored row id: a stored
                        // maximum of 40 gives 42, and an empty table gives 1. Later rows take the
                        // last row's id plus one.
                        if (invoiceDetails.size() == 0) {
                            Number maxId = realm.where(InvoiceDetail.class).max("id");
                            int nextID = (maxId != null) ? maxId.intValue() + 1 : 0;
                            newInvoiceDetail.setId(nextID + 1);
                        } else {
                            newInvoiceDetail.setId(invoiceDetails.get(invoiceDetails.size() - 1).getId() + 1);
                        }

                        newInvoiceDetail.setProductId(product.getId());
                        newInvoiceDetail.setProductPrice(product.getSalePrice());
                        mPrice = newInvoiceDetail.getProductPrice();

                        // A price stored for the selected client overrides the product's sale
                        // price in the price field.
                        ProductClientPrice productClientPrice = productClientPriceHashMap.get(newInvoiceDetail.getProductId());
                        if (productClientPrice != null) {
                            mPrice = productClientPrice.getPrice();
                        }

                        etDialogQTY.setText("");
                        etDialogPrice.setText(String.valueOf(mPrice));
                        etDialogDiscount.setText("");

                    } else {
                        // The duplicate pick is shaken and cleared, so confirming the dialog is
                        // then rejected.
                        ObtevikEngine.playYoyo(tvChosedProduct);
                        selectedProduct = 0;
                        etDialogQTY.setText("");
                        etDialogPrice.setText("");
                        etDialogDiscount.setText("");
                    }
                } else {
                    // A pick that is not a Product clears the selection and all three fields.
                    tvChosedProduct.setText(String.valueOf(getResources().getString(R.string.global_label_not_specified)));
                    selectedProduct = 0;
                    etDialogQTY.setText("");
                    etDialogPrice.setText("");
                    etDialogDiscount.setText("");
                }

                llSecondaryView.setVisibility(View.GONE);
                llPrimaryView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Refills the shared list with at most 25 products sorted by name. A query matches anywhere in
     * the name or the code, ignoring case. For example, 60 matches show the first 25
     * alphabetically.
     */
    private void loadProductsDataFromRealm(String query) {
        RealmResults<Product> realmResults;
        if (query == null) {
            realmResults = realm.where(Product.class).findAllSorted("name");
        } else {
            realmResults = realm.where(Product.class)
                    .like("name", "*" + query + "*", Case.INSENSITIVE)
                    .or()
                    .like("code", "*" + query + "*", Case.INSENSITIVE)
                    .findAllSorted("name");
        }

        int realmResultsSize = realmResults.size();
        if (realmResultsSize > 25) {
            realmResultsSize = 25;
        }
        if (miniProductList == null) {
            miniProductList = new ArrayList<>();
        }
        miniProductList.clear();

        for (int i = 0; i < realmResultsSize; i++) {
            miniProductList.add(realmResults.get(i));
        }

        // The adapter gets the same list object each time, refilled in place.
        productsMiniAdapter.setItemsList(miniProductList);
    }

    /**
     * Shows the client search dialog. The chosen client comes back through ChooseClientEvent,
     * whose handler dismisses this dialog through mMaterialDialog. The positive button opens the
     * new-client form instead.
     */
    private void showChooseClientDialog() {
        mMaterialDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.choose_client_dialog_title)
                .customView(R.layout.choose_client_dialog, true)
                .positiveText(R.string.client_toolbar_new_client)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EventBus.getDefault().post(new OpenNewFragmentEvent(NewClientFragment.newInstance()));
                        mMaterialDialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();

        View view = mMaterialDialog.getCustomView();
        if (view != null) {
            etClientSearch = view.findViewById(R.id.etClientsSearch);
            rvClients = view.findViewById(R.id.rvClients);

            implementTextWatcherToEditText();
            implementAdapterToRecyclerView();
            loadClientDataFromRealm(null);
        }
        mMaterialDialog.show();
    }

    /**
     * Each edit reloads the client list: an empty field shows all clients, other text filters by
     * name or nuis.
     */
    private void implementTextWatcherToEditText() {
        etClientSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = String.valueOf(s);
                    if (text.equalsIgnoreCase("")) {
                        loadClientDataFromRealm(null);
                    } else {
                        loadClientDataFromRealm(text);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The adapter may start with a null list; loadClientDataFromRealm creates it and hands it
     * over.
     */
    private void implementAdapterToRecyclerView() {
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        rvClients.setLayoutManager(lm);
        rvClients.setItemAnimator(new DefaultItemAnimator());
        rvClients.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvClients.setHasFixedSize(false);

        clientAdapter = new ClientsAdapter(clientsList, false,false);
        rvClients.setAdapter(clientAdapter);
    }

    /**
     * Refills the shared list with at most 25 clients sorted by name, matching the query anywhere
     * in name or nuis, ignoring case.
     */
    private void loadClientDataFromRealm(String query) {
        RealmResults<Client> realmResults;
        if (query == null) {
            realmResults = realm.where(Client.class).findAllSorted("name");
        } else {
            realmResults = realm.where(Client.class)
                    .like("name", "*" + query + "*", Case.INSENSITIVE)
                    .or()
                    .like("nuis", "*" + query + "*", Case.INSENSITIVE)
                    .findAllSorted("name");
        }

        int realmResultsSize = realmResults.size();
        if (realmResultsSize > 25) {
            realmResultsSize = 25;
        }
        if (clientsList == null) {
            clientsList = new ArrayList<>();
        }
        clientsList.clear();

        for (int i = 0; i < realmResultsSize; i++) {
            clientsList.add(realmResults.get(i));
        }

        clientAdapter.setItemsList(clientsList);
    }

    /**
     * Takes effect only when called before the view is created, since onViewCreated reads it once.
     */
    public void setSelectedClient(Client selectedClient) {
        this.selectedClient = selectedClient;
    }

    /**
     * Records the client and reloads that client's prices; a null name keeps the current label
     * text.
     */
    private void loadSelectedClientData(int id, String uuid, String name) {
        selectedClientId = id;
        selectedClientUuid = uuid;
        loadProductClientPrice(selectedClientId);

        if (name != null) {
            tvClient.setText(name);
        }
    }

    /**
     * A usable client replaces the current one and clears the invoice rows, since their prices
     * were filled for the previous client. Otherwise the selection is cleared and the user is
     * offered an update of that client. Both paths show the client's name and close the client
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChooseClientEvent event) {
        if (event != null) {
            if (event.getClient() != null) {

                if (event.isGood()) {
                    clearInvoiceDetails();
                    loadSelectedClientData(event.getClient().getId(), event.getClient().getUuid(), null);
                } else {
                    // Clearing the id makes areFieldsFilled refuse to save until a usable client
                    // is chosen.
                    selectedClientId = 0;
                    selectedClientUuid = "";
                    openUpdateClientDialog(event.getClient().getId(), event.getClient().getName());
                }

                tvClient.setText(event.getClient().getName());
                mMaterialDialog.dismiss();
            }
        }
    }

    /**
     * Empties the rows, resets the paid amount to 0 and refreshes totals and the difference.
     */
    private void clearInvoiceDetails() {
        invoiceDetails.clear();
        adapter.notifyDataSetChanged();
        totalPaid = 0;
        tvTotalPaid.setText(ObtevikEngine.formatAmount(totalPaid) + getResources().getString(R.string.global_currency_label));
        checkRecyclerView();
    }

    /**
     * Offers to open the client form in update mode for a client that cannot be used for an
     * invoice yet.
     */
    private void openUpdateClientDialog(final int clientId, String clientName) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.app_name)
                .content(R.string.client_not_ready_dialog_content, clientName)
                .positiveText(R.string.dialog_positive_update)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The client id is handed over through ObtevikEngine before the client
                        // form opens in update mode.
                        ObtevikEngine.setSelectedClientId(clientId);

                        NewClientFragment newClientFragment = new NewClientFragment();
                        newClientFragment.setIsUpdate(true);
                        EventBus.getDefault().post(new OpenNewFragmentEvent(newClientFragment));
                    }
                })
                .show();
    }

    /**
     * Replaces the location with whatever the event carries, including null, on the posting
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(UpdateLocationOfClientEvent updateLocationOfClientEvent) {
        if (updateLocationOfClientEvent != null) {
            userLocation = updateLocationOfClientEvent.getLatLng();
        }
    }

    /**
     * Loads the data the dialogs need. Realm queries run in onPreExecute on the main thread, where
     * the Realm instance was opened. The lists built from the copied data are prepared in the
     * background, and the totals are refreshed once done.
     */
    private class LoadAllData extends AsyncTask<String, String, String> {

        /**
         * Product id to product map passed to the invoice rows adapter when loading finishes.
         */
        private HashMap<Integer, Product> productHashMap = new HashMap<>();

        /**
         * Runs synchronously inside execute(), before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadDataFromRealm();
        }

        /**
         * A failure while building the lists is logged and leaves the adapter an empty product
         * map.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                loadProductsIntoLists(productHashMap);
                prepareDeliveryUsers();

            } catch (Exception e) {
                Log.i("bbd_log_tag", "NewInvoiceFragment LoadAllData doInBackground Exception: " + e.toString());
                productHashMap = new HashMap<>();
            }
            return null;
        }

        /**
         * The views are touched only while the fragment is still attached, since loading may
         * finish after the user has left.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            final double total = totalSum();
            if (isAdded()) {
                tvTotal.setText(ObtevikEngine.formatAmount(total) + getResources().getString(R.string.global_currency_label));
                tvTotalToBePaid.setText(ObtevikEngine.formatAmount(total) + getResources().getString(R.string.global_currency_label));
            }
            adapter.setProductHashMap(productHashMap);
            if (isAdded()) {
                calculateDifference();
            }
        }
    }
}
