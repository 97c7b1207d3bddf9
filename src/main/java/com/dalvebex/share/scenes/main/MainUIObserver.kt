/*
 * Declares the callbacks a main-scene observer must implement for user actions: review, help,
 * avatar, refresh, picking files, accepting or cancelling an incoming file request with the
 * sender's IP, and retrying or cancelling a send by id.
 */
package com.dalvebex.share.scenes.main

import com.dalvebex.share.services.data.CMDList

abstract class MainUIObserver {
    abstract fun onReviewPressed()
    abstract fun onEasterEggFound()
    abstract fun onHelpPressed()
    abstract fun onCancelFileRequest(cmdList: CMDList.FileRequest, clientIp: String)
    abstract fun onAcceptFileRequest(cmdList: CMDList.FileRequest, clientIp: String)
    abstract fun onPickFilePressed()
    abstract fun onBackButtonPressed(): Boolean
    abstract fun onAvatarPressed()
    abstract fun onRefresh()
    abstract fun onCancelFileTypePick()
    abstract fun onRetrySendFile(id: String)
    abstract fun onCancelRetry(id: String)
    abstract fun onLootBoxPressed(url: String)
}
