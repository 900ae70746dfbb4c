/*
 * Turns a named animation type into an ObjectAnimator for a view. The animator is configured but
 * not started, so the caller must call start(). Each type changes exactly one property between two
 * fixed values.
 */
package ai.bellalin.prime

import android.animation.ObjectAnimator
import android.view.View

internal object ViewAnimator {
    enum class AnimationType {
        SLIDE_FROM_LEFT_FADE_IN,
        SLIDE_FROM_LEFT_FADE_OUT,
        SLIDE_FROM_RIGHT_FADE_IN,
        SLIDE_FROM_RIGHT_FADE_OUT,
        FADE_IN,
        FADE_OUT,
        SHRINK_FROM_MIDDLE,
        GROW_FROM_MIDDLE,
        FADE_OUT_INSTANTLY
    }

    /**
     * The when gives a pair of animator and duration, so every type must supply both.
     */
    fun animate(view: View, animationType: AnimationType): ObjectAnimator {
        val (animator, duration) = when (animationType) {
            // Only TRANSLATION_X changes. The view moves from 300 px left of its laid-out position
            // back to it over 500 ms, and alpha is left untouched.
            AnimationType.SLIDE_FROM_LEFT_FADE_IN -> ObjectAnimator.ofFloat(
                view,
                View.TRANSLATION_X,
                -300f,
                0f
            ) to 500L

            AnimationType.SLIDE_FROM_LEFT_FADE_OUT -> ObjectAnimator.ofFloat(
                view,
                View.TRANSLATION_X,
                0f,
                -300f
            ) to 500L

            AnimationType.SLIDE_FROM_RIGHT_FADE_IN -> ObjectAnimator.ofFloat(
                view,
                View.TRANSLATION_X,
                300f,
                0f
            ) to 500L

            AnimationType.SLIDE_FROM_RIGHT_FADE_OUT -> ObjectAnimator.ofFloat(
                view,
                View.TRANSLATION_X,
                0f,
                300f
            ) to 500L

            AnimationType.FADE_IN -> ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f) to 500L
            AnimationType.FADE_OUT -> ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f) to 500L
            // The zero duration makes the view jump to fully transparent on the first frame.
            AnimationType.FADE_OUT_INSTANTLY -> ObjectAnimator.ofFloat(
                view,
                View.ALPHA,
                1f,
                0f
            ) to 0L

            // Only SCALE_X changes, so the view narrows horizontally around its pivot, which
            // defaults to the centre.
            AnimationType.SHRINK_FROM_MIDDLE -> ObjectAnimator.ofFloat(
                view,
                View.SCALE_X,
                1f,
                0f
            ) to 500L

            AnimationType.GROW_FROM_MIDDLE -> ObjectAnimator.ofFloat(
                view,
                View.SCALE_X,
                0f,
                1f
            ) to 500L
        }
        // Applied after the when, from the pair's second value.
        animator.duration = duration
        return animator
    }
}
