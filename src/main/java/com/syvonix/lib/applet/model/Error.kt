package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A start or load failure to show: title and message. Travels in the "error" intent extra.
 */
class Error(val title: String, val message: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Error> {
            // Reads in the order writeToParcel writes, title then message. A null read becomes an
            // empty string.
            override fun createFromParcel(source: Parcel) = Error(source.readString() ?: "", source.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<Error>(size)
        }
    }
}
