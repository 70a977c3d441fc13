/*
 * Carries one PicData's place, size and path across a Binder. writeToParcel writes the four ints
 * and then the nullable path. CREATOR reads them back in the same order into a new instance, so
 * both sides must keep that field order.
 */
package com.tordedex.component_client.data.secondaryScreen

import android.os.Parcel
import android.os.Parcelable

/**
 * The PicData sent to the device.
 */
class PicRect() : Parcelable {
    var startX = 0
    var startY = 0
    var width = 0
    var height = 0
    var path: String? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(startX)
        dest.writeInt(startY)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PicRect> {
            override fun createFromParcel(source: Parcel): PicRect = PicRect().apply {
                startX = source.readInt()
                startY = source.readInt()
                width = source.readInt()
                height = source.readInt()
                path = source.readString()
            }

            // Backs typed array reads of a Parcel with a null-filled array.
            override fun newArray(size: Int): Array<PicRect?> = arrayOfNulls(size)
        }
    }
}
