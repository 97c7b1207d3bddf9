/*
 * A PagerAdapter whose pages are TabViews added in order through addView. Each page's key object
 * is the TabView's view itself, so position, title and view all come from the same list entry.
 */
package com.dalvebex.share.utils.ui

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class ViewPagerAdapter : PagerAdapter() {

    private val mPresenterList: MutableList<TabView> = mutableListOf()

    override fun getCount(): Int {
        return mPresenterList.size
    }

    fun addView(tabView: TabView) {
        mPresenterList.add(tabView)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key returned by instantiateItem is the view itself, so reference identity is the
        // match.
        return view === obj
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        return mPresenterList[position].view
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mPresenterList[position].title
    }

    /**
     * Nothing is removed from the container or the list here, so every TabView keeps its view for
     * the adapter's lifetime.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }
}
