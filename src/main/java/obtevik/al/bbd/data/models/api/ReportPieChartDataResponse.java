/*
 * Wraps the list of pie slices of a chart answer together with its response status.
 */
package obtevik.al.bbd.data.models.api;

import java.util.ArrayList;

public class ReportPieChartDataResponse {

    private int responseStatus;
    private ArrayList<ReportPieChartData> responseData;

    public ArrayList<ReportPieChartData> getResponseData() {
        return responseData;
    }
}
