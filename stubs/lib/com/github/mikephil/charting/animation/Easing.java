// Stand-in for MPAndroidChart 3.0.x's Easing: the library is only on JitPack, which is not
// reachable here, so the charts are a plain stand-in (see charts/Chart). Only the option called.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
