package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): a client setting, as a silent push
 * carries it.
 */
public class Setting implements Parcelable {

    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(value);
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in.readString(), in.readString());
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };
}
