/*
 * Callbacks that get the Animator when an animation is cancelled, ends, repeats or starts.
 */
package com.nineoldandroids.animation;

public interface AnimatorListener {
    void onAnimationCancel(Animator animator);

    void onAnimationEnd(Animator animator);

    void onAnimationRepeat(Animator animator);

    void onAnimationStart(Animator animator);
}
