// Stand-in for at.grabner.circleprogress's CircleProgressView (a progress ring library that is
// not served here): a plain view that keeps its value and maximum; it draws no ring.
package at.grabner.circleprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private float maxValue = 100f;
    private float currentValue;

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setValue(float value) {
        currentValue = value;
    }

    public float getCurrentValue() {
        return currentValue;
    }
}
