/*
 * Describes what a sign-in should open, as one of three Parcelable variants that travel in an
 * Intent extra to GgLoginAdapterActivity. Gg wraps an AuthMethod and delegates its parcel format
 * to it, while Social and PlayNow each carry one URL string. Each variant's Creator must read
 * exactly what its writeToParcel wrote, in the same order.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.os.Parcel
import android.os.Parcelable
import vn.com.quadeno.gg.ggsigninsdk.AuthMethod

sealed interface LoginInfo : Parcelable {
    class Gg(val authMethod: AuthMethod) : LoginInfo {
        /**
         * No variant holds file descriptors, so this returns 0.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes AuthMethod's fields straight into this parcel with nothing of its own, so
            // reading relies on AuthMethod.CREATOR consuming exactly those fields.
            authMethod.writeToParcel(dest, flags)
        }

        class Creator : Parcelable.Creator<Gg> {
            override fun createFromParcel(parcel: Parcel): Gg {
                return Gg(AuthMethod.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<Gg?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Gg> = Creator()
        }
    }

    class Social(val url: String) : LoginInfo {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }

        class Creator : Parcelable.Creator<Social> {
            override fun createFromParcel(parcel: Parcel): Social {
                // url was written from a non-null String, so the read value is expected to be
                // non-null; the !! throws if it is not.
                return Social(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Social?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Social> = Creator()
        }
    }

    /**
     * Uses the same single-string format as Social; the two differ only in type, which decides the
     * intent key chosen in LoginMethodHandler.
     */
    class PlayNow(val url: String) : LoginInfo {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }

        class Creator : Parcelable.Creator<PlayNow> {
            override fun createFromParcel(parcel: Parcel): PlayNow {
                return PlayNow(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PlayNow?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PlayNow> = Creator()
        }
    }
}
