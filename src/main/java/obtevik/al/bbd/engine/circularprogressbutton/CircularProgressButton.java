package obtevik.al.bbd.engine.circularprogressbutton;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import obtevik.al.bbd.R;

/**
 * A save button that shows its progress as a state: 0 idle (the android:text of the layout),
 * 1..99 working, 100 done, -1 error. Each state has its own text and colour. A state change is
 * over after STATE_CHANGE_DURATION ms; then the saved state is checked through StateManager and
 * the listener from setAnimationListener is told, even when it was set just after setProgress.
 */
public class CircularProgressButton extends AppCompatButton {
    private static final int STATE_CHANGE_DURATION = 300;

    public static final int IDLE_STATE_PROGRESS = 0;
    public static final int SUCCESS_STATE_PROGRESS = 100;
    public static final int ERROR_STATE_PROGRESS = -1;

    private StateManager mStateManager;
    private OnAnimationEndListener mAnimationEndListener;
    private CharSequence mIdleText;
    private boolean mIndeterminateProgressMode;
    private int mProgress;

    private final Runnable mStateChangeEnd = new Runnable() {
        @Override
        public void run() {
            mStateManager.checkState(CircularProgressButton.this);
            if (mAnimationEndListener != null) {
                mAnimationEndListener.onAnimationEnd();
            }
        }
    };

    public CircularProgressButton(Context context) {
        super(context);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mIdleText = getText();
        mStateManager = new StateManager(this);
        showState();
    }

    /**
     * In indeterminate mode a working button shows a "saving" text instead of the percentage.
     */
    public void setIndeterminateProgressMode(boolean indeterminateProgressMode) {
        mIndeterminateProgressMode = indeterminateProgressMode;
    }

    public void setAnimationListener(OnAnimationEndListener listener) {
        mAnimationEndListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        mStateManager.saveProgress(this);
        showState();

        // The change ends a moment later, as the library's morph animation would.
        removeCallbacks(mStateChangeEnd);
        postDelayed(mStateChangeEnd, STATE_CHANGE_DURATION);
    }

    private void showState() {
        int colorRes;
        if (mProgress == IDLE_STATE_PROGRESS) {
            setText(mIdleText);
            colorRes = R.color.colorPrimary;
        } else if (mProgress == SUCCESS_STATE_PROGRESS) {
            setText(R.string.cpb_complete_text);
            colorRes = R.color.green_A400;
        } else if (mProgress == ERROR_STATE_PROGRESS) {
            setText(R.string.cpb_error_text);
            colorRes = R.color.red_A400;
        } else {
            setText(mIndeterminateProgressMode ? getContext().getString(R.string.cpb_progress_text)
                    : mProgress + "%");
            colorRes = R.color.grey_50;
        }
        setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
        setTextColor(ContextCompat.getColor(getContext(),
                mProgress > IDLE_STATE_PROGRESS && mProgress < SUCCESS_STATE_PROGRESS
                        ? R.color.colorPrimary : R.color.cpb_white));
    }
}
