// Stand-in for MPAndroidChart 3.0.x's XAxis (see charts/Chart): keeps the settings it is given.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {

    private boolean centerAxisLabels;

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }
}
