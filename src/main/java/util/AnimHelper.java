/*
 * Wraps one ValueAnimator, created once. Its two listeners forward to whichever UpdateListener and
 * EndListener are set at that moment. Calling setValues and then start can be repeated to run it
 * again.
 */
package util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * One float animation that runs from a start value to an end value, handing each value to
 * {@link UpdateListener} and the finish to {@link EndListener}.
 */
public class AnimHelper {

    public interface UpdateListener {
        void onUpdate(float value);
    }

    public interface EndListener {
        void onEnd(Animator animation);
    }

    private final ValueAnimator animator = new ValueAnimator();
    private UpdateListener updateListener;
    private EndListener endListener;

    public AnimHelper() {
        // The listener fields are read on every frame, so they can be set or changed before or
        // during a run; a null one is skipped.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (updateListener != null) {
                    // The animated value is a Float because setValues supplies float values.
                    updateListener.onUpdate((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd(animation);
                }
            }
        });
    }

    /**
     * Duration is in milliseconds; the new values replace any earlier ones.
     */
    public void setValues(float from, float to, long duration) {
        animator.setFloatValues(from, to);
        animator.setDuration(duration);
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void setEndListener(EndListener listener) {
        endListener = listener;
    }

    public void start() {
        animator.start();
    }
}
