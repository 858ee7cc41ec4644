package app.communication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on SharedPreferences. Persistent strings live in a file of their own,
 * which signing out and clearing the settings leave alone.
 */
public class SettingsStore
{
    private final SharedPreferences settings;
    private final SharedPreferences persistent;

    public SettingsStore(Context context)
    {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        persistent = context.getSharedPreferences("persistent_settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def)
    {
        return settings.getString(key, def);
    }

    public void putString(String key, String value)
    {
        settings.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def)
    {
        return settings.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value)
    {
        settings.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def)
    {
        return settings.getInt(key, def);
    }

    public void putInt(String key, int value)
    {
        settings.edit().putInt(key, value).apply();
    }

    public String getPersistentString(String key, String def)
    {
        return persistent.getString(key, def);
    }

    public void putPersistentString(String key, String value)
    {
        persistent.edit().putString(key, value).apply();
    }
}
