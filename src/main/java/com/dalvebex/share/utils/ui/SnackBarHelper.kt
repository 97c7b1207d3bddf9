/*
 * Shows a long-duration Snackbar with the app's snack bar background and white message text. A
 * dismiss action is added only when showAction is true.
 */
package com.dalvebex.share.utils.ui

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.dalvebex.share.R

@Suppress("UNUSED")
class SnackBarHelper {
    companion object {

        fun show(
                view: View,
                message: String,
                showAction: Boolean,
        ) {
            // Snackbar.make walks up from view to find a parent to attach to, so view must already
            // be in a hierarchy.
            val snackBar: Snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            snackBar.view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.snack_bar_color))
            if (showAction) {
                // The action label comes from a string resource, and tapping it dismisses this
                // same snackbar.
                snackBar.setAction(R.string.dismiss_snack_bar) { snackBar.dismiss() }
            }
            // Relies on the material library's snackbar_text id. This throws if that view is not
            // a TextView.
            val snackBarText: TextView = snackBar.view.findViewById(R.id.snackbar_text)
            snackBarText.setTextColor(ContextCompat.getColor(view.context, R.color.white))
            snackBar.show()
        }
    }
}
