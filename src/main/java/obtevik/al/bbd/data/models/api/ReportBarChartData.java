package obtevik.al.bbd.data.models.api;

import java.util.ArrayList;

// One bar group of the bar chart: its label and one value per bar.
public class ReportBarChartData {

    private String name;
    private ArrayList<Float> value;

    public String getName() {
        return name;
    }

    public ArrayList<Float> getValue() {
        return value;
    }
}
