// Stand-in for MPAndroidChart 3.0.x's BarData (see charts/Chart): bar data sets and bar width.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Puts the i-th entries of all sets side by side in group i: each group is
     * sets * (barWidth + barSpace) + groupSpace wide and starts at fromX + i * that width, and
     * each entry's x becomes the centre of its bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getDataSetCount() * (barWidth + barSpace) + groupSpace;
        for (int s = 0; s < getDataSetCount(); s++) {
            BarDataSet set = getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                set.getEntryForIndex(i).setX(fromX + i * groupWidth + groupSpace / 2f
                        + s * (barWidth + barSpace) + barSpace / 2f + barWidth / 2f);
            }
        }
    }
}
