/*
 * Adapts an Android options Menu to the host activity's menu interface for lookup by item id.
 */
package com.dalvebex.share.utils.ui

import android.view.Menu
import android.view.MenuItem
import com.dalvebex.share.IHostActivity

/**
 * Wraps an Activity's options menu.
 */
class ActivityMenu(
    val menu: Menu
) : IHostActivity.IActivityMenu {

    override fun findItemById(id: Int): MenuItem? = menu.findItem(id)
}
