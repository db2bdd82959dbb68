// Stand-in for MPAndroidChart 3.0.x's Legend (see charts/Chart).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
