/*
 * Starts the app as the manifest declares it and checks that MainActivity comes up with its
 * four-item bottom navigation and its main pane.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itelsophtphone.contacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsThroughManifestAndShowsNavigation() {
        // Robolectric makes the Application named in the manifest, so this fails if the manifest
        // names another application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileVoipApplication);
        // The same object must also be the static MobileApplication.instance, set during the app's
        // start.
        assertSame(RuntimeEnvironment.getApplication(), MobileApplication.instance);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Creating the activity must make it BaseActivity.current.
        assertSame(activity, BaseActivity.current);
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertNotNull(navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        // Exactly four entries, so adding a tab means changing this count and the lookups below.
        assertEquals(4, navigation.getMenu().size());
        assertNotNull(navigation.getMenu().findItem(R.id.nav_history));
        assertNotNull(navigation.getMenu().findItem(R.id.nav_contacts));
        assertNotNull(navigation.getMenu().findItem(R.id.nav_messages));
        assertNotNull(navigation.getMenu().findItem(R.id.nav_topup));
        assertNotNull(activity.findViewById(R.id.main_pane));
    }
}
