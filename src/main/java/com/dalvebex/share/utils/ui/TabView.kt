/*
 * Pairs a page view with its title and calls onCreateView during construction.
 */
package com.dalvebex.share.utils.ui

import android.view.View

abstract class TabView(val view: View, val title: String) {

    init {
        // This runs from the base constructor, before a subclass's own property initializers, so
        // those fields are not yet set inside onCreateView.
        onCreateView()
    }

    abstract fun onCreateView()
}
