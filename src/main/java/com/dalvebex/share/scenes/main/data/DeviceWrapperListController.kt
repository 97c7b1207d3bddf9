/*
 * Edits the shared model.devices list and then tells the optional list view to redraw; with a null
 * view only the model changes. The merge methods apply one selection rule. If a device is
 * Selected, the incoming copy with its id becomes Selected and keeps the old isLoading flag, and
 * all others become NotSelected. The stored selected entry is never replaced in place. The batch
 * updates also never overwrite a local (non-remote) entry with an incoming one.
 */
package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.utils.virtuallist.VirtualListView

class DeviceWrapperListController(
    private val model: MainSceneModel,
    private val listView: VirtualListView?
) {
    /**
     * removeAt throws when position is outside the list.
     */
    fun remove(position: Int) {
        model.devices.removeAt(position)
        listView?.notifyDataSetChanged()
    }

    /**
     * Ids not in the list are ignored, and the view is refreshed even if nothing was removed.
     */
    fun remove(uuids: List<String>) {
        model.devices.removeAll {
            uuids.contains(it.id)
        }

        listView?.notifyDataSetChanged()
    }

    fun addAll(devices: List<DeviceItem>) {
        model.devices.addAll(devices)
        listView?.notifyDataSetChanged()
    }

    fun addOrUpdate(device: DeviceItem){
        // Only the first Selected entry counts; the incoming device's own state is always
        // overwritten below.
        val currentSelected = model.devices.firstOrNull { it.state is DeviceItem.State.Selected }

        if(currentSelected != null && device.id == currentSelected.id) {
            device.state = DeviceItem.State.Selected(currentSelected.state.isLoading)
        } else if(currentSelected != null){
            device.state = DeviceItem.State.NotSelected(false)
        } else {
            device.state = DeviceItem.State.Normal(false)
        }

        val index = model.devices.indexOfFirst { it.id == device.id}

        if(index >= 0){
            device.lastSeen = System.currentTimeMillis()

            if(currentSelected != null && device.id == currentSelected.id) {
                // do nothing
                // do not update selected item
            } else {
                // Replacing at the same index keeps the device's place in the list.
                model.devices[index] = device
            }

            // An in-place change needs only a one-row refresh, while an append at 152 refreshes
            // the whole list.
            listView?.notifyItemChanged(index)
        } else {
            model.devices.add(device)

            listView?.notifyDataSetChanged()
        }
    }

    fun updateRequestedDevices(list: List<DeviceItem>){
        val currentSelected = model.devices.firstOrNull { it.state is DeviceItem.State.Selected }

        // Remote entries named in list are dropped so they are appended again below. For example,
        // [A local, B remote] with list [B, C] gives [A, B, C].
        model.devices.removeAll { it.isRemote && list.map { device-> device.id }.contains(it.id) }
        // Keeps only those foundDevices entries whose id appears in list.
        model.foundDevices.removeAll { id-> !list.map { device-> device.id }.contains(id) }

        list.forEach { device ->
            if(currentSelected != null && device.id == currentSelected.id) {
                device.state = DeviceItem.State.Selected(currentSelected.state.isLoading)
            } else if(currentSelected != null){
                device.state = DeviceItem.State.NotSelected(false)
            } else {
                device.state = DeviceItem.State.Normal(false)
            }

            val index = model.devices.indexOfFirst { it.id == device.id}

            if(index >= 0){
                if(currentSelected != null && device.id == currentSelected.id) {
                    // do nothing
                    // do not update selected item
                } else if(!model.devices[index].isRemote) {
                    // do nothing
                    // do not replace a non-remote device
                }else {
                    model.devices[index] = device
                }
            } else {
                model.devices.add(device)
            }
        }

        listView?.notifyDataSetChanged()
    }

    fun updateRemoteDevices(list: List<DeviceItem>){
        val currentSelected = model.devices.firstOrNull { it.state is DeviceItem.State.Selected }

        // Remote entries missing from list are dropped, so list becomes the full remote set. For
        // example, [A local, B remote, D remote] with list [B, C] gives [A, B at index 1, C].
        model.devices.removeAll { it.isRemote && !list.map {
                device-> device.id }.contains(it.id) }

        list.forEach { device ->
            if(currentSelected != null && device.id == currentSelected.id) {
                device.state = DeviceItem.State.Selected(currentSelected.state.isLoading)
            } else if(currentSelected != null){
                device.state = DeviceItem.State.NotSelected(false)
            } else {
                device.state = DeviceItem.State.Normal(false)
            }

            val index = model.devices.indexOfFirst { it.id == device.id}

            if(index >= 0){
                if(currentSelected != null && device.id == currentSelected.id) {
                    // do nothing
                    // do not update selected item
                } else if(!model.devices[index].isRemote) {
                    // do nothing
                    // do not replace a non-remote device
                }else {
                    model.devices[index] = device
                }
            } else {
                model.devices.add(device)
            }
        }

        listView?.notifyDataSetChanged()
    }

    fun clear(){
        model.devices.clear()
        listView?.notifyDataSetChanged()
    }

    /**
     * Redraws without touching the model, for callers that changed devices directly.
     */
    fun update(){
        listView?.notifyDataSetChanged()
    }

    /**
     * The position is passed on without a range check.
     */
    fun notifyItemChanged(position: Int){
        listView?.notifyItemChanged(position)
    }
}
