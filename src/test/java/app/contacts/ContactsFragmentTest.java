/*
 * Robolectric tests of the contacts tab of the main activity. Each test seeds a test contacts
 * provider with three phone rows, grants or withholds the contacts permission, opens the tab
 * through the bottom navigation and reads the list through its adapter. Helpers seed rows, open
 * the tab, read a row's name and press a filter button. Each action is followed by idling the main
 * looper, so posted fragment transactions and list reloads have run before anything is asserted.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.debugsettings.ContactDetailFragment;
import providers.ContactsProvider;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private MobileVoipApplication app;
    private MainActivity activity;

    /**
     * Inserts one phone row through the content resolver, which routes it to the provider
     * registered in the setup for the contacts authority. The column names are the raw stored
     * ones: starred becomes 1 or 0, and the account type decides which filter the row falls under.
     */
    private void contact(int id, String name, String number, boolean starred, String accountType) {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("data1", number);
        row.put("starred", starred ? 1 : 0);
        row.put("account_type", accountType);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    @Before
    public void contacts() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        // Must run before the inserts below, otherwise the resolver has no provider for the
        // contacts authority to hand them to.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The seed gives each filter a distinct count: one starred row, one row whose account type
        // is this app's package, and two rows of another account type.
        contact(1, "Ada Lovelace", "+442071234567", true, "com.google");
        contact(2, "Bert Visser", "+31201112222", false, app.getPackageName());
        contact(3, "Carla Diaz", "+34911234567", false, "com.google");
    }

    private void openContactsTab() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contacts);
        // Selecting the item only posts the fragment switch; idling lets it commit, so the list
        // view exists for the lookups that follow.
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return activity.findViewById(R.id.ListViewMultipleContact);
    }

    private String row(int position) {
        ListView list = list();
        // Builds a fresh row view with a null convert view, so the name comes straight from the
        // adapter's data even when the ListView has not laid out that row.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.contact_name)).getText().toString();
    }

    private void filter(int button) {
        // performClick runs the button's listener directly; the idle afterwards lets the reloaded
        // list reach the adapter.
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void contactsTabListsThePhonesContactsByName() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        openContactsTab();
        assertEquals(ContactsFragment.class.getName(), activity.getCurrentFragmentName());
        // All three seeded rows appear, sorted by display name.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Ada Lovelace", row(0));
        assertEquals("Bert Visser", row(1));
        assertEquals("Carla Diaz", row(2));
    }

    @Test
    public void searchNarrowsTheListAsTypedAndClearingRestoresIt() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        openContactsTab();
        SearchView search = activity.findViewById(R.id.contact_search);
        search.setQuery("car", false);
        ShadowLooper.idleMainLooper();
        // The query "car" matches only the third contact's name; clearing the query to empty
        // brings back the full list of three.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Carla Diaz", row(0));
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void filtersSwitchTheListAndVoipShowsItsMessageWhenNotAllowed() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        openContactsTab();
        // The counts follow from the seed: the phone filter keeps the two rows of the other
        // account type, and favourites keeps the single starred row. Before signing in, the VoIP
        // filter shows the sign-in message instead of rows.
        filter(R.id.filter_phone);
        assertEquals(2, list().getAdapter().getCount());
        filter(R.id.filter_favorites);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Ada Lovelace", row(0));
        filter(R.id.filter_voip);
        TextView message = activity.findViewById(R.id.MultipleContactsErrorMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains(app.getString(R.string.Contacts_SignInForVoip)));

        // After logging on and giving the logon 200 ms of looper time, the VoIP filter lists only
        // the row whose account type is this app's package.
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        filter(R.id.filter_voip);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Bert Visser", row(0));
        filter(R.id.filter_all);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void tappingAContactOpensItsDetailAndCallingFromThereStartsACall() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The account is signed in and a caller id is selected before the tab opens, so the call
        // started from the detail page has both.
        app.controller.setSelectedCallerId("+31201234567");
        openContactsTab();
        shadowOf(list()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ContactsFragment page = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The detail page is a child of the contacts fragment, so it is looked up in that
        // fragment's child manager, not the activity's.
        ContactDetailFragment detail = (ContactDetailFragment) page.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertEquals("Ada Lovelace", detail.mTitle);
        ListView numbers = detail.getView().findViewById(R.id.page_list);
        shadowOf(numbers).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Tapping the first number on the detail page is expected to start an engine call to that
        // number and to record the contact's name as the caller name.
        assertTrue(CallControl.getInstance().GetCallTo("+442071234567") != 0);
        assertEquals("Ada Lovelace", app.communication.getCallerName());
    }

    @Test
    public void withoutPermissionThePageAsksKeepsItsRefusalWhenDeniedAndListsOnceGranted() {
        openContactsTab();
        // Without the permission the list is empty and the page asks for the contacts permission.
        assertEquals(0, list().getCount());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.READ_CONTACTS", request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. The same request object afterwards shows the
        // page did not ask again after the refusal.
        activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[]{-1});
        ShadowLooper.idleMainLooper();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, list().getCount());

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_history);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contacts);
        ShadowLooper.idleMainLooper();
        // Leaving for the history tab and coming back makes a new request. It is answered with 0,
        // PackageManager.PERMISSION_GRANTED, only after the shadow app holds the permission, and
        // the list then fills with all three rows.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        activity.onRequestPermissionsResult(4, asked, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertEquals(3, list().getAdapter().getCount());
    }
}
