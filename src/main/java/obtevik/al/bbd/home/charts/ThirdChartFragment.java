/*
 * Shows a grouped bar chart of two server-supplied series for one user, with a bottom navigation
 * that switches between daily, weekly, monthly and yearly reports. onViewCreated binds the views,
 * builds the navigation with the monthly tab preselected, and requests the monthly report; each
 * later tab change requests its own period. Each request runs in a fresh HttpGetReportAsync, which
 * hides the chart and the empty view, then downloads and parses JSON off the main thread. Back on
 * the main thread, it turns the first two value lists into bar entries for loadChart, or shows the
 * empty view. userId must be set through setUserId before the view is created, because the first
 * request is built in onViewCreated.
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.data.models.api.ReportBarChartDataResponse;
import obtevik.al.bbd.data.models.app.HttpResponse;
import obtevik.al.bbd.engine.ObtevikEngine;

import io.fabric.sdk.android.Fabric;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ThirdChartFragment extends Fragment {

    private LinearLayout noDataView;
    private AVLoadingIndicatorView loading;
    private BarChart chart;
    private AHBottomNavigation bottomNavigation;
    /**
     * Inserted as a path segment of the report URL; if setUserId has not been called first, the
     * path carries -1, as in base/-1/monthly/sales-vs-debts/bar-chart.
     */
    private int userId = -1;
    /**
     * Index of the selected tab (0 daily to 3 yearly); it starts at 2 to match setCurrentItem(2)
     * and the initial "/monthly" request, so tapping monthly first sends nothing new.
     */
    private int currentBT = 2;
    /**
     * Rebuilt as new lists by onPostExecute for every successful response and read by loadChart
     * right after, so the two stay the same length.
     */
    private List<BarEntry> entriesGroup1;
    private List<BarEntry> entriesGroup2;
    private BarDataSet set1;
    private BarDataSet set2;

    private BarData barData;

    /**
     * Creates a new instance of this Fragment.
     */
    public static ThirdChartFragment newInstance() {
        return new ThirdChartFragment();
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
     * The Framework Methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
     -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the toolbar title is set again whenever the user returns to
        // this screen.
        super.onResume();
        // Set the fragment initial title
        EventBus.getDefault().post(
                new SetFragmentTagEvent("sales_vs_debts_monthly_ft",
                        getResources().getString(R.string.user_toolbar_chart),
                        0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_third_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /************************
         * INITIALIZE COMPONENTS *
         ************************/
        initializeComponents(view);
        prepareBottomNavigation();
        // The first load matches the preselected third tab and currentBT = 2, so navigation state
        // and chart agree from the start.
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

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
    * The Custom Methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*
    -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/

    /*
    * Initialize XML components to Java objects.
    * */
    private void initializeComponents(View view) {
        noDataView = view.findViewById(R.id.llNoData);
        loading = view.findViewById(R.id.chartLoading);
        chart = view.findViewById(R.id.chart);
        bottomNavigation = view.findViewById(R.id.bottom_navigation);
    }

    /*
     * Initialize the bottom navigation UI && events.
     * */
    private void prepareBottomNavigation() {
        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.user_chart_daily, R.drawable.ic_date_view, R.color.grey_50);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.user_chart_weekly, R.drawable.ic_week_view, R.color.grey_50);
        // Items are added in this order, which gives the indexes the listener switches on: 0
        // daily, 1 weekly, 2 monthly, 3 yearly.
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.user_chart_monthly, R.drawable.ic_month_view, R.color.grey_50);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.user_chart_yearly, R.drawable.ic_year_view, R.color.grey_50);
        // Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        // Set background color
        bottomNavigation.setColoredModeColors(
                ContextCompat.getColor(getContext(), R.color.colorAccent), ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Disable the translation inside the CoordinatorLayout
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setForceTint(true);
        // Change titles state
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Colored mode
        bottomNavigation.setColored(true);
        // Set default selected item
        bottomNavigation.setCurrentItem(2,false);
        // On item selected listener
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int i, boolean b) {

            // Maps the tab index to its URL segment; the currentBT guard skips reselecting the
            // active tab, e.g. tapping weekly twice sends one request.
            switch (i) {
                case 0:
                    if (currentBT != 0) {
                    callGetReportApi("/daily");
                        currentBT = 0;
                    }
                    break;
                case 1:
                    if (currentBT != 1) {
                        callGetReportApi("/weekly");
                        currentBT = 1;
                    }
                    break;
                case 2:
                    if (currentBT != 2) {
                        callGetReportApi("/monthly");
                        currentBT = 2;
                    }
                    break;
                case 3:
                    if (currentBT != 3) {
                        callGetReportApi("/yearly");
                        currentBT = 3;
                    }
                    break;
            }
                // Returning true lets the navigation accept and show the new selection for every
                // tab.
                return true;
            }
        });
    }

    /*
    * This is the method where the user reports DataSet object
    * is parameterized and the chart reinitialized with new values.
    * */
    private void loadChart(String firstPlotLabel, String secondPlotLabel) {
        // Build the two data sets with the provided labels.
        set1 = new BarDataSet(entriesGroup1, firstPlotLabel);
        // Primary colour marks the first series and accent colour marks the second, so the two
        // bars in a group can be told apart.
        set1.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        set2 = new BarDataSet(entriesGroup2, secondPlotLabel);
        set2.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        // Both sets are added in order, so the first response series is always drawn left in each
        // group.
        barData = new BarData(set1, set2);
        barData.setBarWidth(0.45f); // set custom bar width
        chart.setData(barData);
        // groupBars works on the data already set, so it must follow setData; with width 0.45, bar
        // space 0.02 and group space 0.06 a group spans (0.45 + 0.02) * 2 + 0.06 = 1.0, exactly
        // one x unit per entry index 0, 1, 2.
        chart.groupBars(0f, 0.06f, 0.02f);
        chart.getDescription().setEnabled(false);
        // Bars grow vertically over 2000 ms each time new data is loaded.
        chart.animateY(2000);
        chart.invalidate();
        // Most important line to split the ticks value into two values.
        chart.getXAxis().setCenterAxisLabels(true);
        // Hide the loading animation.
        loading.smoothToHide();
        // Reset the chart visibility before show it to refresh the chart values.
        chart.setVisibility(View.VISIBLE);
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
    * Listeners and public custom methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-*
    -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/

    /*
    * Set the user ID for this fragment.
    * */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*
    * HTTP Calls methods =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*
    -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/

    /*
    * Execute the HTTP call to the API to get the chart dataSet preformatted.
    * */
    private void callGetReportApi(String timeFormatUrlSection) {
        // Example with base B, user 7 and "/monthly": B/7/monthly/sales-vs-debts/bar-chart.
        String url = ObtevikEngine.getBaseUrl(getContext())
                + "/"
                + userId
                + timeFormatUrlSection
                + "/sales-vs-debts/bar-chart";
        // An AsyncTask instance can run only once, so each request gets a new one.
        new HttpGetReportAsync().execute(url);
    }

    /*
    * Make the API call asynchronously. (Inner class)
    * */
    private class HttpGetReportAsync extends AsyncTask<String, String, String> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the fields carry the result instead of the return value.
         */
        private ReportBarChartDataResponse tempReportBarChartDataResponse;
        private HttpResponse tempResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show loading animation
            loading.smoothToShow();
            // Hides both result views so an earlier chart or empty message is not shown while the
            // new request is loading.
            noDataView.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... in) {
            try {
                // Create connection and make the API call
                tempResponse = ObtevikEngine.retrieveStream(in[0]);
                // Status 0 is the only case parsed; any other status leaves the parsed response
                // null, and onPostExecute then shows the empty view.
                if (tempResponse.getStatus() == 0)
                {
                    // All good!
                    // Now we read the data supplying the temp object to the JsonReader and the Gson class
                    GsonBuilder builder = new GsonBuilder();
                    // Pattern used by Gson for any Date fields in the response model.
                    builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gson = builder.create();
                    // For the generated POJO
                    InputStreamReader reader = new InputStreamReader(tempResponse.getInputStream());
                    tempReportBarChartDataResponse = gson.fromJson(reader, ReportBarChartDataResponse.class);
                    reader.close();
                }
            } catch (Exception e) {
                // Any network or parsing exception is only logged, so onPostExecute sees a null or
                // incomplete result and shows the empty view instead of failing.
                Log.i("bbd_log_tag", "ThirdChartFragment HttpGetReportAsync doInBackground Exception: " + e.toString());
                tempReportBarChartDataResponse = null;
            }
            // The return value is not used, because results travel through the task's fields.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The screen may have been left while the request ran; loadChart needs its context.
            if (!isAdded()) return;
            // Check the retrieved response in UI thread
            if (tempResponse != null
                    && tempResponse.getStatus() == 0)
            {
                // Both a parsed body and a data list are required; the code then reads series 0
                // and 1, so the list must hold at least two series.
                if (tempReportBarChartDataResponse != null
                        && tempReportBarChartDataResponse.getResponseData() != null)
                {
                    // Get the data
                    entriesGroup1 = new ArrayList<>();
                    entriesGroup2 = new ArrayList<>();
                    // Series 0 feeds the first data set and series 1 feeds the second; each one's
                    // name becomes its legend label in loadChart.
                    ArrayList<Float> groupList1 = tempReportBarChartDataResponse.getResponseData().get(0).getValue();
                    ArrayList<Float> groupList2 = tempReportBarChartDataResponse.getResponseData().get(1).getValue();
                    // The loop is bounded by the first list, so the second must be at least as
                    // long; index i becomes x = i, e.g. values [5, 3] give entries (0, 5) and (1,
                    // 3).
                    for (int i = 0; i < groupList1.size(); i++) {
                        entriesGroup1.add(new BarEntry((float) i, (float) groupList1.get(i)));
                        entriesGroup2.add(new BarEntry((float) i, (float) groupList2.get(i)));
                    }
                    // Trigger the method to load the chart.
                    loadChart(tempReportBarChartDataResponse.getResponseData().get(0).getName(),
                            tempReportBarChartDataResponse.getResponseData().get(1).getName());
                }
                else // No data to display
                    noDataView.setVisibility(View.VISIBLE);
            }
            else
                noDataView.setVisibility(View.VISIBLE);
            // Hide loading animation
            loading.smoothToHide();
        }
    }
}
