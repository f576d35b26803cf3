/*
 * Track model carried through an Android Parcel. The secondary constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.dratavia.abc.bean

import android.os.Parcel
import android.os.Parcelable

class Songs() : Parcelable {
    var songId: String = ""
    var title: String = "步步ABCFM"
    var author: String = ""
    var audioUrl: String = ""
    var coverImgUrl: String = ""
    var lrcUrl: String = ""
    var level: Int = 0
    var unit = 0
    var duration: Int = 0
    var collect = false//收藏
    var isCollected = false
    /**
     * Not written to the parcel, so it is false again after unparcelling.
     */
    var isPlaying = false


    constructor(parcel: Parcel) : this() {
        // Null strings become empty rather than the defaults above, so a missing title ends up
        // empty instead of keeping its default.
        songId = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        author = parcel.readString() ?: ""
        audioUrl = parcel.readString() ?: ""
        coverImgUrl = parcel.readString() ?: ""
        lrcUrl = parcel.readString() ?: ""
        level = parcel.readInt()
        unit = parcel.readInt()
        duration = parcel.readInt()
        // Booleans travel as ints: 1 means true, any other value false.
        collect = parcel.readInt() == 1
        isCollected = parcel.readInt() == 1
    }

    /**
     * Every write is skipped when dest is null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(songId)
        dest?.writeString(title)
        dest?.writeString(author)
        dest?.writeString(audioUrl)
        dest?.writeString(coverImgUrl)
        dest?.writeString(lrcUrl)
        dest?.writeInt(level)
        dest?.writeInt(unit)
        dest?.writeInt(duration)
        dest?.writeInt(if (collect) 1 else 0)
        dest?.writeInt(if (isCollected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Songs> {
        override fun createFromParcel(parcel: Parcel): Songs {
            return Songs(parcel)
        }

        override fun newArray(size: Int): Array<Songs?> {
            return arrayOfNulls(size)
        }
    }
}
