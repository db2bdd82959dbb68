// Stand-in for MPAndroidChart 3.0.x's BarDataSet (see charts/Chart).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
