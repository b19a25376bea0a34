/*
 * Carries one firmware-lock entry (a partition name, an int array and a string array) across
 * binder calls as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * three fields in the same order, because the parcel holds only values in sequence.
 */
package com.qualcomm.qti.securemsm.mdtp;

import android.os.Parcel;
import android.os.Parcelable;

public class IMdtpFwlockConfig implements Parcelable
{
    public String mPartitionName;
    public int[] mForceVerifyBlock;
    public String[] mFilesToProtect;

    public IMdtpFwlockConfig()
    {
    }

    private IMdtpFwlockConfig(Parcel in)
    {
        mPartitionName = in.readString();
        mForceVerifyBlock = in.createIntArray();
        mFilesToProtect = in.createStringArray();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mPartitionName);
        out.writeIntArray(mForceVerifyBlock);
        out.writeStringArray(mFilesToProtect);
    }

    /**
     * Parcel looks up this static CREATOR to rebuild entries, and newArray lets it rebuild arrays
     * of them.
     */
    public static final Creator<IMdtpFwlockConfig> CREATOR = new Creator<IMdtpFwlockConfig>()
    {
        public IMdtpFwlockConfig createFromParcel(Parcel in)
        {
            return new IMdtpFwlockConfig(in);
        }

        public IMdtpFwlockConfig[] newArray(int size)
        {
            return new IMdtpFwlockConfig[size];
        }
    };
}
