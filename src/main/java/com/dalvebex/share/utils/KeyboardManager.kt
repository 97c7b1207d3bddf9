/*
 * Wraps the activity's InputMethodManager to hide the soft keyboard for whatever view has focus,
 * or to show it for a given view either immediately or after a short delay.
 */
package com.dalvebex.share.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

class KeyboardManager(val act: Activity) {
    val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun hideKeyboard() {
        val focusedView = act.currentFocus
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
            focusedView.clearFocus()
        }
        // Runs even when no view has focus, so the window is still told to keep the keyboard
        // hidden.
        act.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    fun showKeyboard(inputView: View) {
        imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT)
    }

    fun showKeyboardWithDelay(inputView: View) {
        inputView.postDelayed({ imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT) }, 100)
    }
}
