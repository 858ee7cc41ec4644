/*
 * Wraps two private SharedPreferences files with typed get and put calls: "settings" holds
 * ordinary values, and "persistent_settings" is written by putPersistentString. Writes use apply,
 * so they reach memory at once and disk later, and a read right after a put already sees the new
 * value. It also answers display options by their enum name and looks up countries by calling code
 * in a fixed list.
 */
package app.communication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on SharedPreferences. Persistent strings live in a file of their own,
 * which signing out and clearing the settings leave alone.
 */
public class SettingsStore
{
    /** A country, found by its calling code. */
    public static class Country
    {
        public final int code;
        public final String name;

        Country(int code, String name)
        {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * Every entry needs a numeric prefix followed by a colon, or getCountry throws while scanning.
     * The codes are unique, so the first match is the only one.
     */
    private static final String[] COUNTRIES = {
            "1:United States", "31:Netherlands", "32:Belgium", "33:France", "34:Spain", "39:Italy",
            "41:Switzerland", "43:Austria", "44:United Kingdom", "45:Denmark", "46:Sweden", "47:Norway",
            "48:Poland", "49:Germany", "90:Turkey", "212:Morocco", "351:Portugal", "966:Saudi Arabia", "971:United Arab Emirates"};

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
        // apply writes in the background and never reports failure, but getString sees the new
        // value at once.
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

    public void putPersistentString(String key, String value)
    {
        persistent.edit().putString(key, value).apply();
    }

    /** The country with the calling code, or null when the list has none. */
    public Country getCountry(int code)
    {
        // A linear scan that parses every entry again on each call. Example: getCountry(44)
        // reaches "44:United Kingdom", finds the colon at index 2 and returns code 44 with the
        // name United Kingdom; getCountry(0) returns null.
        for (String entry : COUNTRIES)
        {
            int colon = entry.indexOf(':');
            if (Integer.parseInt(entry.substring(0, colon)) == code)
            {
                return new Country(code, entry.substring(colon + 1));
            }
        }
        return null;
    }

    /** A display setting of the user; off until set. */
    public boolean isEnabled(SettingKey.Option option)
    {
        // The key is the constant name, for example show_SmallContactAvatars. A value of another
        // type stored under it makes getBoolean throw ClassCastException.
        return settings.getBoolean(option.name(), false);
    }
}
