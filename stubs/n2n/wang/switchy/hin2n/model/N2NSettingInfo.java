/*
 * Stand-in for the n2n VPN edge library (a native VPN device that no registry serves), written
 * from this app's callers only. See N2NService.
 */
package wang.switchy.hin2n.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The edge settings, read back in the order ServerModel.writeToParcel writes them. */
public class N2NSettingInfo implements Parcelable {
    private final String superNode;
    private final String community;
    private final String devDesc;
    private final String macAddr;

    public N2NSettingInfo(Parcel in) {
        superNode = in.readString();
        community = in.readString();
        devDesc = in.readString();
        macAddr = in.readString();
    }

    public String getSuperNode() {
        return superNode;
    }

    public String getCommunity() {
        return community;
    }

    public String getDevDesc() {
        return devDesc;
    }

    public String getMacAddr() {
        return macAddr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(superNode);
        dest.writeString(community);
        dest.writeString(devDesc);
        dest.writeString(macAddr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<N2NSettingInfo> CREATOR = new Creator<N2NSettingInfo>() {
        @Override
        public N2NSettingInfo createFromParcel(Parcel in) {
            return new N2NSettingInfo(in);
        }

        @Override
        public N2NSettingInfo[] newArray(int size) {
            return new N2NSettingInfo[size];
        }
    };
}
