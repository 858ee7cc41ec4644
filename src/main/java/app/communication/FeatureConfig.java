/*
 * Loads the feature switches once, in the constructor, from a raw properties resource, and answers
 * isEnabled from them for the rest of the run. The keys are the Feature constant names, and a
 * value counts as on only if it parses as true, ignoring case. setEnabled changes only the copy in
 * memory, so the change is lost on restart.
 */
package app.communication;

import android.content.Context;

import com.itelsophtphone.contacts.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.Logger;

/**
 * The features this build offers, read once from res/raw/features.properties. A feature that
 * the file does not name is off.
 */
public class FeatureConfig
{
    public enum Feature
    {
        buy_credit,
        show_mobile_top_up,
        sign_up,
        forgot_username,
        forgot_password,
        caller_id
    }

    private final Properties flags = new Properties();

    public FeatureConfig(Context context)
    {
        try (InputStream stream = context.getResources().openRawResource(R.raw.features))
        {
            flags.load(stream);
        }
        catch (IOException e)
        {
            // A read error is logged and leaves the flags empty, which turns every feature off
            // instead of failing construction.
            Logger.exception("FEATURES", "Unable to read the feature settings", e);
        }
    }

    public boolean isEnabled(Feature feature)
    {
        // Example: buy_credit=TRUE gives true, while buy_credit=yes or a missing key gives false.
        return Boolean.parseBoolean(flags.getProperty(feature.name(), "false"));
    }

    /** Switches a feature for this run, as a build's settings file would. */
    public void setEnabled(Feature feature, boolean enabled)
    {
        flags.setProperty(feature.name(), Boolean.toString(enabled));
    }
}
