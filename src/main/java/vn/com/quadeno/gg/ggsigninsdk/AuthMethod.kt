package vn.com.quadeno.gg.ggsigninsdk

import android.os.Parcel
import android.os.Parcelable

/**
 * A sign-in method the login pages offer. Parcelled by name, so LoginInfo.Gg can carry it.
 */
enum class AuthMethod : Parcelable {
    FACEBOOK,
    GOOGLE,
    APPLE,
    ZING,
    GG,
    EMAIL,
    PHONE_NUMBER,
    ZING_SIGN_UP;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AuthMethod> = object : Parcelable.Creator<AuthMethod> {
            override fun createFromParcel(parcel: Parcel): AuthMethod = valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<AuthMethod?> = arrayOfNulls(size)
        }
    }
}
