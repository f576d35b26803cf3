/*
 * Shows each device as a white rounded card with its name and its first and last login times, and
 * passes the device's uuid to itemClick when its unbind button is tapped. setDevices replaces the
 * whole list, and removeDevice drops one entry while keeping the rows after it in step.
 */
package com.dratavia.abc.set.device

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.R
import com.dratavia.abc.bean.Device
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.view.RoundTextView

class DeviceAdapter(val itemClick: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val devices: ArrayList<Device> = arrayListOf()

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only makes DeviceViewHolder.
        this.bindDevice(holder as DeviceViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DeviceViewHolder(parent.inflateView(R.layout.item_device))
    }

    private fun bindDevice(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        holder.itemView.context.apply {
            holder.itemView.roundBac(colorString = "#ffffff", radius = dimen(R.dimen.pt_15))
            holder.titleView.text = "设备名称：${device.deviceName}"
            holder.loginFirstView.text = "首次登录\n${device.firstLoginTime}"
            holder.loginLastView.text = "最后登录\n${device.lastLoginTime}"
            // Set on every bind, so a recycled holder reports the uuid of the device it now shows.
            holder.unbindView.onClick { this@DeviceAdapter.itemClick(device.uuid) }
        }
    }

    fun setDevices(list: List<Device>?) {
        devices.clear()
        // A null list leaves the adapter empty.
        list?.also(devices::addAll)
        notifyDataSetChanged()
    }

    fun removeDevice(uuid: String) {
        var index = devices.indexOfFirst { it.uuid == uuid }
        devices.removeAt(index)
        notifyItemRemoved(index)
        // Rebinds the rows that shifted up: with five devices and index 1 removed, four remain and
        // positions 1 to 3 are refreshed.
        notifyItemRangeChanged(index, devices.size - index)
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.itemDeviceTitle)
        val loginFirstView: TextView = itemView.findViewById(R.id.itemDeviceFirst)
        val loginLastView: TextView = itemView.findViewById(R.id.itemDeviceLast)
        val unbindView: RoundTextView = itemView.findViewById(R.id.itemDeviceUnbind)
    }
}
