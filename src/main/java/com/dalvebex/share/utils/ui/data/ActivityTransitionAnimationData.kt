/*
 * Holds enter and exit animation values plus a force flag for an activity transition.
 */
package com.dalvebex.share.utils.ui.data

data class ActivityTransitionAnimationData(
        val forceAnimation: Boolean, val enterAnim: Int, val exitAnim: Int)
