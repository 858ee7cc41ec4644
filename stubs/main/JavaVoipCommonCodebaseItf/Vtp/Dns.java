package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): a well-known host and its address, as a silent push
 * carries it.
 */
public class Dns implements Parcelable {

    private final String host;
    private final String address;

    public Dns(String host, String address) {
        this.host = host;
        this.address = address;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(host);
        out.writeString(address);
    }

    public static final Creator<Dns> CREATOR = new Creator<Dns>() {
        @Override
        public Dns createFromParcel(Parcel in) {
            return new Dns(in.readString(), in.readString());
        }

        @Override
        public Dns[] newArray(int size) {
            return new Dns[size];
        }
    };
}
