/*
 * Transition listener whose start and completion callbacks throw NullPointerException to
 * MotionLayout, while the progress and trigger callbacks do nothing.
 */
package co.belrabex.hyperkyc

import androidx.constraintlayout.motion.widget.MotionLayout

class MotionTransitionListener : MotionLayout.TransitionListener {
	override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
		throw NullPointerException()
	}
	
	override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
	
	override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
		throw NullPointerException()
	}
	
	override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
	}
}
