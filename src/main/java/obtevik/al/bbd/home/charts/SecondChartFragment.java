/*
 * Shows one user's meetings-versus-repairs report as a pie chart, with a bottom bar that switches
 * between daily, weekly, monthly and yearly periods. When the view is created, it looks up the
 * views, builds the tabs with Monthly selected, and requests the monthly report. callGetReportApi
 * turns the user id and period into a URL and hands it to an AsyncTask. That task fetches and
 * parses JSON in the background, then on the main thread either turns the items into pie entries
 * for loadChart or shows the no-data layout. currentBT tracks which period is loaded so that
 * reselecting it does nothing.
 */
package obtevik.al.bbd.home.charts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.ReportPieChartData;
import obtevik.al.bbd.data.models.api.ReportPieChartDataResponse;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SecondChartFragment extends Fragment {

    // ========== Variables ========== //

    private PieChart chart;
    /**
     * Replaced by loadChart after each successful fetch; only the most recent objects are kept.
     */
    private PieDataSet dataSet;
    private PieData pieData;
    /**
     * Stays null until a response with data arrives; onPostExecute then builds a new list, which
     * loadChart reads.
     */
    private List<PieEntry> entries;

    private AHBottomNavigation bottomNavigation;

    private AVLoadingIndicatorView loading;
    private LinearLayout noDataView;

    /**
     * Becomes a path segment of every request URL, so setUserId must run before the view is
     * created or -1 is sent.
     */
    private int userId = -1;
    /**
     * Period index of the report last requested. The value 2 agrees with setCurrentItem(2, false)
     * and the "/monthly" call in onViewCreated, so a first tap on Monthly is a no-op.
     */
    private int currentBT = 2;

    // ========== Override Methods ========== //

    public SecondChartFragment() {
    }

    /**
     * Builds the fragment without arguments; the user id comes through setUserId.
     */
    public static SecondChartFragment newInstance() {
        SecondChartFragment fragment = new SecondChartFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-posts this screen's tag with the chart toolbar title; the final 0 is
        // forwarded as given.
        EventBus.getDefault().post(new SetFragmentTagEvent("meetings_vs_repairs_ft",
                getResources().getString(R.string.user_toolbar_chart), 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_second_chart, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view lookup has to come first: the tab setup and the loading task both use these
        // fields.
        initializeComponents(view);
        prepareBottomNavigation();
        callGetReportApi("/monthly");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // ========== Class Methods ========== //

    /**
     * Initializes the components of the Layout
     */
    private void initializeComponents(View view) {
        noDataView = view.findViewById(R.id.llNoData);
        loading = view.findViewById(R.id.chartLoading);
        chart = view.findViewById(R.id.chart);
        bottomNavigation = view.findViewById(R.id.bottom_navigation);
    }

    /**
     * Prepares the bottom navigation of the fragment
     */
    private void prepareBottomNavigation() {
        // Create items
        AHBottomNavigationItem bnDaily = new AHBottomNavigationItem(R.string.user_chart_daily,
                R.drawable.ic_date_view, R.color.grey_50);
        AHBottomNavigationItem bnWeekly = new AHBottomNavigationItem(R.string.user_chart_weekly,
                R.drawable.ic_week_view, R.color.grey_50);
        AHBottomNavigationItem bnMonthly = new AHBottomNavigationItem(R.string.user_chart_monthly,
                R.drawable.ic_month_view, R.color.grey_50);
        AHBottomNavigationItem bnYearly = new AHBottomNavigationItem(R.string.user_chart_yearly,
                R.drawable.ic_year_view, R.color.grey_50);

        // Add items
        bottomNavigation.addItem(bnDaily);
        bottomNavigation.addItem(bnWeekly);
        bottomNavigation.addItem(bnMonthly);
        bottomNavigation.addItem(bnYearly);

        // Set colors and appearance
        bottomNavigation.setColoredModeColors(ContextCompat.getColor(getContext(), R.color.colorAccent),
                ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setForceTint(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setColored(true);
        // Preselects the third tab (Monthly) without invoking the listener, so only the explicit
        // call in onViewCreated fetches data.
        bottomNavigation.setCurrentItem(2, false);

        // Set on select listener
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tab positions match the order of addItem. The currentBT check, not wasSelected,
                // decides whether to fetch, and currentBT is updated right after the request
                // starts.
                switch (position) {
                    case 0: if (currentBT != 0) {
                        callGetReportApi("/daily");
                        currentBT = 0;
                    } break;
                    case 1: if (currentBT != 1) {
                        callGetReportApi("/weekly");
                        currentBT = 1;
                    } break;
                    case 2: if (currentBT != 2) {
                        callGetReportApi("/monthly");
                        currentBT = 2;
                    } break;
                    case 3: if (currentBT != 3) {
                        callGetReportApi("/yearly");
                        currentBT = 3;
                    } break;
                }
                return true;
            }
        });
    }

    /**
     * Loads the data to the PIE CHART
     */
    private void loadChart() {
        // Set the colors of the entries
        ArrayList<Integer> colors = new ArrayList<>();
        // Slices take these colors in turn by index; with three entries, the third is colorPrimary
        // again.
        colors.add(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        colors.add(ContextCompat.getColor(getContext(), R.color.colorAccent));

        // Create and set properties to the DataSet
        dataSet = new PieDataSet(entries, "");
        dataSet.setValueTextSize(18);
        dataSet.setColors(colors);
        dataSet.setValueTextColor(ContextCompat.getColor(getContext(), R.color.cpb_white));

        // Create the pie data
        pieData = new PieData(dataSet);

        // Start loading the chart
        chart.setCenterText(String.valueOf(getResources().getString(R.string.menu_item_chart2)));
        chart.setCenterTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        chart.setEntryLabelTextSize(14);
        chart.setCenterTextSize(18);
        chart.setData(pieData);
        // Rotates the pie from -270 to 0 degrees over 1.5 seconds with ease-in-out.
        chart.spin(1500, -270, 0, Easing.EasingOption.EaseInOutQuad);

        // Hide some unnecessary things
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        // No touch means no rotation or slice highlighting.
        chart.setTouchEnabled(false); // Disables rotation

        // Draw the Chart
        chart.invalidate();

        // Show the chart
        chart.setVisibility(View.VISIBLE);
    }

    // ========== Getters & Setters ========== //

    public void setUserId(int userId) {
        this.userId = userId;
    }

    // ========== Http Calls ========== //

    /**
     * Calls the API to get the meetings vs repairs report
     *
     * @param type (argument that reveals if the type of the report is daily, weekly, monthly or
     *             yearly)
     */
    private void callGetReportApi(String type) {
        // Example: base B, userId 12 and "/daily" produce B +
        // "/12/daily/meetings-vs-repairs/pie-chart".
        String url = ObtevikEngine.getBaseUrl(getContext()) + "/" + userId + type +
                "/meetings-vs-repairs/pie-chart";

        // An AsyncTask runs only once, so every request creates a fresh task instance.
        new HttpGetReportAsync().execute(url);
    }

    /**
     * This aSync Task gets the report data and shows it in the chart
     */
    private class HttpGetReportAsync extends AsyncTask<String, String, String> {

        // Variables
        private HttpResponse tempResponse;
        /**
         * Filled in the background and consumed in onPostExecute; AsyncTask hands these values
         * across threads.
         */
        private ReportPieChartDataResponse tempReportPieChartDataResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown and both outcome views are hidden, so stale content from the
            // prior period is not visible while loading.
            loading.smoothToShow();
            noDataView.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                tempResponse = ObtevikEngine.retrieveStream(strings[0]);
                // JSON is read only when the status is 0; other statuses leave the parsed result
                // null.
                if (tempResponse.getStatus() == 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    // Closing this reader also closes the response input stream it wraps.
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempReportPieChartDataResponse = gson.fromJson(reader, ReportPieChartDataResponse.class);
                    reader.close();
                }
            } catch (Exception exception) {
                Log.i("bbd_log_tag",
                        "SecondChartFragment HttpGetReportAsync doInBackground Exception: " +
                                exception.toString());
                // Clearing the result makes a status-0 response that failed to parse end in the
                // no-data view.
                tempReportPieChartDataResponse = null;
            }
            // No result value is passed on; the task's fields carry the outcome.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The screen may have been left while the request ran; loadChart needs its context.
            if (!isAdded()) return;

            // A non-zero status, a failed parse or missing response data each leave the no-data
            // view visible.
            if (tempResponse.getStatus() == 0) {
                if (tempReportPieChartDataResponse != null &&
                        tempReportPieChartDataResponse.getResponseData() != null) {
                    entries = new ArrayList<>();
                    ArrayList<ReportPieChartData> data = tempReportPieChartDataResponse.getResponseData();
                    for (int i = 0; i < data.size(); i++) {
                        // One slice per item, sized by its value and labelled by its name; values
                        // 30 and 70, for example, split the pie 30/70. An empty list still goes to
                        // loadChart.
                        entries.add(new PieEntry(data.get(i).getValue(), data.get(i).getName()));
                    }
                    loadChart();
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }

            // The spinner is hidden on every path of a screen still shown.
            loading.smoothToHide();
        }
    }
}
