/*
 * Builds linear spin animations: a turn from 0 to 360 degrees about the view's own centre. The
 * caller starts the animation on a view and clears it to stop the spin.
 */
package com.android.battery.anim;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationHelper {

    /** One full turn about the view's centre in the given milliseconds, repeated without end if asked. */
    public static RotateAnimation animRotate(int duration, boolean repeat) {
        // RELATIVE_TO_SELF with 0.5f puts the pivot at half the view's width and height, so a 48
        // px icon turns about (24, 24).
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        // A linear interpolator keeps the speed constant, so repeated turns join with no easing at
        // each lap.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (repeat) {
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }
        return rotateAnimation;
    }
}
