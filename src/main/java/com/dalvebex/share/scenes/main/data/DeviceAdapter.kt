/*
 * Feeds DeviceItem entries from a VirtualList into DeviceHolder rows through the hooks of
 * VirtualListAdapter. Each bind fills the row from its item and wires tap and long-press to the
 * listener only when a listener was passed. Ids come from the device id, and all rows share one
 * view type.
 */
package com.dalvebex.share.scenes.main.data

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.DevicesListItemListener
import com.dalvebex.share.utils.virtuallist.VirtualList
import com.dalvebex.share.utils.virtuallist.VirtualListAdapter

class DeviceAdapter(private val mContext: Context,
                    private val devicesListItemListener: DevicesListItemListener?,
                    private val deviceList: VirtualList<DeviceItem>,
                    private val clipboardManager: ClipboardManager): VirtualListAdapter(deviceList) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is DeviceHolder) {
            val item = deviceList.get(position)
            holder.bindDevice(item)
            if(devicesListItemListener != null) {
                // The lambda captures this item and position at bind time; a later rebind replaces
                // it with fresh values.
                holder.setOnClickListener {
                    devicesListItemListener.onDeviceShareClicked(item, position)
                }
                holder.setOnLongPress(devicesListItemListener, item, position, clipboardManager)
            }
        }
    }

    override fun onCreateActualViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(View.inflate(mContext, R.layout.devices_item, null))
    }

    override fun getActualItemId(position: Int): String {
        return deviceList.get(position).id
    }

    override fun getActualItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Nothing loads more devices when the list nears its end.
     */
    override fun onApproachingEnd() {}

}
