/*
 * Listens for a review-info request to finish. On success it launches the in-app review flow,
 * casting the controller's host to BaseActivity. A failed task is ignored without any message.
 */
package com.dalvebex.share.scenes.main

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.dalvebex.share.BaseActivity

class MainControllerReviewListener(
	private val observer: MainControllerMainUIObserver,
	private val manager: ReviewManager
) : OnCompleteListener<ReviewInfo> {
	override fun onComplete(it: Task<ReviewInfo>) {
		if (it.isSuccessful) {
			val reviewInfo = it.result
			manager.launchReviewFlow(observer.controller.host as BaseActivity, reviewInfo)
		}
	}
}
