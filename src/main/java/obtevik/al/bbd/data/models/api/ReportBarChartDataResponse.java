/*
 * Wraps the list of bar groups of a chart answer together with its response status.
 */
package obtevik.al.bbd.data.models.api;

import java.util.ArrayList;

public class ReportBarChartDataResponse {

    private int responseStatus;
    private ArrayList<ReportBarChartData> responseData;

    public ArrayList<ReportBarChartData> getResponseData() {
        return responseData;
    }
}
