/*
 * Blanks and restores an activity's screen on the UI thread for proximity use. Hiding makes the
 * content view invisible and forces the window brightness to zero, and showing undoes both. The
 * single shared instance has no state, so restoreScreen is simply the showing case, and callers
 * may use it from any thread.
 */
package app.communication;

import android.view.View;
import android.view.WindowManager;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The screen during calls: hidden while the phone is at the ear, shown and unlocked again after.
 */
public class ScreenController
{
    private static final ScreenController instance = new ScreenController();

    public static ScreenController getInstance()
    {
        return instance;
    }

    public void setProximityHidden(BaseActivity activity, boolean hide)
    {
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(() -> {
            View content = activity.findViewById(android.R.id.content);
            if (content != null)
            {
                content.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            }
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting instead of
            // setting a fixed level.
            params.screenBrightness = hide ? 0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(params);
        });
    }

    public void restoreScreen(BaseActivity activity)
    {
        setProximityHidden(activity, false);
    }
}
