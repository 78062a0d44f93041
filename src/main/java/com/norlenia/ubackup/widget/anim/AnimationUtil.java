package com.norlenia.ubackup.widget.anim;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared animation curves (API 21 and later).
 */
public class AnimationUtil {

    /**
     * Ease in and out, for views that grow or shrink in place.
     */
    public static Interpolator getEaseInterpolator() {
        return new PathInterpolator(0.33f, 0f, 0.33f, 1f);
    }

    /**
     * Speeds up towards the end, for views that leave the screen.
     */
    public static Interpolator getHideCurveInterpolator() {
        return new PathInterpolator(0.4f, 0f, 1f, 1f);
    }
}
