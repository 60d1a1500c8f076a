/*
 * Describes which provider to sign in with and which permissions to ask for. It is Parcelable so
 * it can travel as an Intent extra to SocialLoginAdapterActivity.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import android.os.Parcel
import android.os.Parcelable

internal interface SocialSignInInfo : Parcelable {
    class Google(val permissions: List<String>) : SocialSignInInfo {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(permissions)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so Android's Parcelable lookup finds it. It reads back the single list
         * written by writeToParcel, and a null list becomes empty.
         */
        companion object CREATOR : Parcelable.Creator<Google> {
            override fun createFromParcel(parcel: Parcel): Google {
                return Google(parcel.createStringArrayList().orEmpty())
            }

            override fun newArray(size: Int): Array<Google?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Facebook(val permissions: List<String>) : SocialSignInInfo {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(permissions)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Uses the same layout as Google: one string list, with null read back as an empty list.
         */
        companion object CREATOR : Parcelable.Creator<Facebook> {
            override fun createFromParcel(parcel: Parcel): Facebook {
                return Facebook(parcel.createStringArrayList().orEmpty())
            }

            override fun newArray(size: Int): Array<Facebook?> {
                return arrayOfNulls(size)
            }
        }
    }
}
