/*
 * Animator listener that ignores start and repeat events but throws NullPointerException on every
 * cancel or end event passed to it.
 */
package co.belrabex.hyperkyc

import android.animation.Animator

class AnimatorListenerStub : Animator.AnimatorListener {
    override fun onAnimationCancel(animator: Animator) {
        throw NullPointerException()
    }

    override fun onAnimationEnd(animator: Animator) {
        throw NullPointerException()
    }

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }
}
