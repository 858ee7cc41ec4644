/*
 * Each option's name is also its preference key in SettingsStore.isEnabled, so renaming a constant
 * loses the value stored under it.
 */
package app.communication;

/**
 * The user's display settings, read through SettingsStore.isEnabled.
 */
public class SettingKey
{
    public enum Option
    {
        show_SmallContactAvatars,
        show_LargeContactAvatars
    }
}
