/*
 * Holds a view's position, size and an active flag, and can be passed through a Parcel.
 * CourseVideo fills in x, y, width and height from its frame. Fields are written and read in the
 * same order: four ints, then one byte.
 */
package com.dratavia.main_course

import android.os.Parcel
import android.os.Parcelable

class ViewSize() : Parcelable {

    var x = 0
    var y = 0
    var width = 0
    var height = 0
    /**
     * Defaults to false, and CourseVideo never sets it.
     */
    var active = false

    /**
     * Reads must match the order in writeToParcel; changing one means changing the other.
     */
    constructor(parcel: Parcel) : this() {
        x = parcel.readInt()
        y = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        active = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(x)
        parcel.writeInt(y)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // Written as 1 or 0; on read, any nonzero byte becomes true.
        parcel.writeByte(if (active) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        val size = other as ViewSize
        return size.x == x && size.y == y && size.active == active
    }

    override fun toString(): String = "$x $y $width $height $active"

    /**
     * Android finds this creator through the static CREATOR name when it rebuilds a ViewSize from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ViewSize> {
        override fun createFromParcel(parcel: Parcel): ViewSize {
            return ViewSize(parcel)
        }

        override fun newArray(size: Int): Array<ViewSize?> {
            return arrayOfNulls(size)
        }
    }

}
