package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): a VTP proxy, as a silent push
 * carries it.
 */
public class Proxy implements Parcelable {

    private final String ipAddress;
    private final String serviceName;
    private final int port;

    public Proxy(String ipAddress, String serviceName, int port) {
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
        this.port = port;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ipAddress);
        out.writeString(serviceName);
        out.writeInt(port);
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
