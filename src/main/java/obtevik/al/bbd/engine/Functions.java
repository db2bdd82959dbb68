package obtevik.al.bbd.engine;

import android.os.Build;

/**
 * Platform level checks.
 */
public class Functions {

    /**
     * True from Android 4.2 (API 17), where ViewTreeObserver.removeOnGlobalLayoutListener exists.
     */
    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
