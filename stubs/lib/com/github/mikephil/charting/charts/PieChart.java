// Stand-in for MPAndroidChart 3.0.x's PieChart (see Chart): keeps its data and settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {

    private CharSequence centerText = "";
    private int centerTextColor;
    private float centerTextSize;
    private float entryLabelTextSize;
    private float rotationAngle = 270f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public int getCenterTextColor() {
        return centerTextColor;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public float getCenterTextSize() {
        return centerTextSize;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public float getEntryLabelTextSize() {
        return entryLabelTextSize;
    }

    // No animation: the chart is at once where the spin ends.
    public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingOption easing) {
        rotationAngle = toAngle;
    }

    /**
     * Right after spin this already gives toAngle; the real chart only gets there when its
     * animation from fromAngle ends.
     */
    public float getRotationAngle() {
        return rotationAngle;
    }
}
