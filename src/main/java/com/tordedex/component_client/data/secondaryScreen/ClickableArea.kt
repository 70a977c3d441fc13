package com.tordedex.component_client.data.secondaryScreen

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * The area of a clickable View, sent to the device; hashCode names the View in onClick.
 */
class ClickableArea(val rect: Rect, val hashCode: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        rect.writeToParcel(dest, flags)
        dest.writeInt(hashCode)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ClickableArea> {
            override fun createFromParcel(source: Parcel): ClickableArea =
                ClickableArea(Rect.CREATOR.createFromParcel(source), source.readInt())

            override fun newArray(size: Int): Array<ClickableArea?> = arrayOfNulls(size)
        }
    }
}
