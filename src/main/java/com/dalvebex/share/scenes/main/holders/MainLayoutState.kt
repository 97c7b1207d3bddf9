/*
 * Screen layout states: a bare start, or a file list with a remote flag.
 */
package com.dalvebex.share.scenes.main.holders

import com.dalvebex.share.scenes.main.data.NSFile

sealed class MainLayoutState {
  class Start : MainLayoutState()
  data class File(val files: List<NSFile>, val isRemote: Boolean) : MainLayoutState()
}
