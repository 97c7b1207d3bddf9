package com.dalvebex.share.utils.ui

import android.view.View

abstract class TabView(view: View, title: String) {
    val view: View = view
    val title: String = title

    /**
     * This runs from the base constructor, before subclass properties are initialized. Only view
     * and title are set by then.
     */
    init {
        onCreateView()
    }

    abstract fun onCreateView()
}
