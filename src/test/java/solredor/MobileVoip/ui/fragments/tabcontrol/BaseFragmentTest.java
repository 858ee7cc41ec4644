/*
 * Checks that a BaseFragment subclass shown through MainActivity.showFragment lands in main_pane
 * under its tag, and that it gets broadcasts through the receivers it registers only until it is
 * removed. PageFragment records the text extra of each test.PING it receives. The size of its list
 * therefore shows whether its subscription was live.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.itelsophtphone.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * Public and static so the fragment manager can create it from its class.
     */
    public static class PageFragment extends BaseFragment {
        final List<String> received = new ArrayList<>();

        @Override
        protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
            subscription.subscribe("test.PING", new BroadcastHub.Receiver() {
                @Override
                public void receive(Intent intent) {
                    received.add(intent.getStringExtra("text"));
                }
            });
        }
    }

    @Test
    public void showFragmentPutsPageInMainPaneAndSubscribesItsReceiversWhileStarted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String before = activity.getCurrentFragmentName();
        activity.showFragment(PageFragment.class, null, null, "Page", null);
        ShadowLooper.idleMainLooper();

        PageFragment page = (PageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertSame(page, activity.getSupportFragmentManager().findFragmentByTag("Page"));
        assertEquals(PageFragment.class.getName(), activity.getCurrentFragmentName());
        assertSame(activity, page.getBaseActivity());

        // Sent through the activity while the page is started, so exactly one text is recorded.
        activity.sendBroadcast(new Intent("test.PING").putExtra("text", "one"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.received.size());

        activity.removeFragment("Page");
        ShadowLooper.idleMainLooper();
        // After removal the page's subscription is gone, so this second broadcast leaves the count
        // at one.
        activity.sendBroadcast(new Intent("test.PING").putExtra("text", "two"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.received.size());
        // Removing the page also brings back the fragment name read before it was shown.
        assertEquals(before, activity.getCurrentFragmentName());
    }
}
