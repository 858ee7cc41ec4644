package audio;

import android.content.Context;
import android.content.SharedPreferences;

import shared.MobileVoip.MobileApplication;

/**
 * The audio settings of calls, kept in the preferences "media_settings": the echo canceller
 * (-1 off, 0 VCCB, 1 native) and the audio method (-1 unknown, 0 Java, 1 OpenSL ES).
 */
public class MediaSettings
{
    private static final MediaSettings instance = new MediaSettings();

    public static MediaSettings getInstance()
    {
        return instance;
    }

    private static SharedPreferences prefs()
    {
        return MobileApplication.instance.getSharedPreferences("media_settings", Context.MODE_PRIVATE);
    }

    public int getEchoCanceller()
    {
        return prefs().getInt("EchoCanceller", 0);
    }

    public void setEchoCanceller(int value)
    {
        prefs().edit().putInt("EchoCanceller", value).apply();
    }

    public int getAudioMethod()
    {
        return prefs().getInt("AudioMethod", -1);
    }

    public void setAudioMethod(int value)
    {
        prefs().edit().putInt("AudioMethod", value).apply();
    }
}
