/*
 * One pie slice, made of a label and a float value.
 */
package obtevik.al.bbd.data.models.api;

public class ReportPieChartData {

    private String name;
    private float value;

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }
}
