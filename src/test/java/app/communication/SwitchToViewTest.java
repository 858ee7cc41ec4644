/*
 * Checks that the switch-to-view broadcast opens the page each PushNotificationViewType names, all
 * on a single MainActivity. switchTo sends the enum's number as a string extra and idles the
 * looper so the receiver has run. A table of view types and expected fragments is walked in order.
 * History is checked separately because it selects a bottom-navigation tab instead of showing a
 * fragment.
 */
package app.communication;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itelsophtphone.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.debugsettings.LoginFragment;
import dialer.DialerFragment;
import pages.CallerIdFragment;
import pages.DiagnoseFragment;
import pages.FeedbackFragment;
import pages.NotificationsFragment;
import pages.RegisterFragment;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SwitchToViewTest {

    /**
     * The extra is the enum's numeric value, getValue(), written as a string, not the constant's
     * name.
     */
    private static void switchTo(MainActivity activity, PushNotificationViewType type) {
        activity.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Switch_to_View")
                .putExtra("ViewType", Integer.toString(type.getValue())));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchToViewOpensThePageItsViewTypeNames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Pairs of a view type and the fragment expected after it: TopUp opens LoginFragment, and
        // Unknown falls back to NotificationsFragment. The activity is reused, so each step starts
        // from the page the previous step left open.
        Object[][] pages = {
                {PushNotificationViewType.Login, LoginFragment.class},
                {PushNotificationViewType.Register, RegisterFragment.class},
                {PushNotificationViewType.Feedback, FeedbackFragment.class},
                {PushNotificationViewType.Diagnose, DiagnoseFragment.class},
                {PushNotificationViewType.CallerId, CallerIdFragment.class},
                {PushNotificationViewType.Notibox, NotificationsFragment.class},
                {PushNotificationViewType.Dialpad, DialerFragment.class},
                {PushNotificationViewType.TopUp, LoginFragment.class},
                {PushNotificationViewType.Unknown, NotificationsFragment.class},
        };
        for (Object[] page : pages) {
            switchTo(activity, (PushNotificationViewType) page[0]);
            // The assert message names the view type, so a failure shows which row broke.
            assertEquals(page[0].toString(), ((Class<?>) page[1]).getName(), activity.getCurrentFragmentName());
        }

        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // History is checked through the selected bottom-navigation item instead of a fragment
        // name.
        switchTo(activity, PushNotificationViewType.History);
        assertEquals(R.id.nav_history, navigation.getSelectedItemId());
    }
}
