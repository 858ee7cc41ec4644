package app.contacts;

import JavaVoipCommonCodebaseItf.CLock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldanor.history.BrandUi;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.itelsophtphone.contacts.R;

import d2.ContactsAdapter;
import app.communication.ContactFilterTypes.ContactFilter;
import app.communication.VoipFeatures;
import app.communication.VoipFeatures.VoipCheck;
import logging.DebugLog;
import logging.Logger;
import app.debugsettings.ContactDetailFragment;
import dialer.DialerFragment;
import n4.Contact;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastHub;

public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {

  private ListView mContactList;

  private View mEmptyDetailPane;

  private View mEmptyContactList;

  private TextView mErrorMessage;

  FloatingActionButton mDialpadButton;

  /**
   * This holds the last applied search text. It is compared in onQueryTextSubmit and
   * onQueryTextChange to skip repeated empty searches.
   */
  private String mSearchText = "";

  /**
   * Dictionary with entries (ContentView; LastPositionInFilterContent)
   */
  private HashMap mLastPositionDictionary = new HashMap();

  private BaseFragment mHeaderFragment = null;

  /**
   * This is set by hideMainPane in portrait and cleared by showMainPane, so updateContent can
   * keep the panes hidden.
   */
  private boolean mHeaderHidden = false;

  /**
   * ContactsFragment Constructor
   */
  public ContactsFragment() {
    m_eTabFragmentType = TabFragmentType.Contacts;
    m_eBodyFragmentType = BodyFragmentType.Contacts;
    mTitle = "Contacts";
  }

  public static int getLayoutIds() {
    return R.layout.fragment_contacts;
  }

  /**
   * Updates the content of the Contact ListView an the details pane on the right side
   */
    private void updateContent(ContactFilter eContentView, Contact[] contacts, boolean reloadFromCache) {

    Logger.d("FRAGMENT", "[" + this.getClass().getName() + "] updateContent() -> contentView: " + eContentView.toString() + ", contacts: " + contacts +", forced: " + reloadFromCache);

      // Load the contacts when none were passed in, or reload them when forced
      if (reloadFromCache) {
        contacts = getApp().contactsManager.getAllContacts();
      } else if ( contacts == null) {
        contacts = getApp().contactsManager.getFilteredContacts();
      }

    ContactsAdapter adapter = null;

    if (contacts != null && contacts.length > 0) {
      adapter = new ContactsAdapter(eContentView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);

      if (mEmptyContactList != null) {
        BrandUi.visible(mEmptyContactList, View.GONE);
      }
    } else if (mEmptyContactList != null) {
      // The header is cast to ContactSearchHeaderFragment, so onCreateView must have set it before
      // any update runs. The empty-search text is shown here only while a search is active.
      if (((ContactSearchHeaderFragment)mHeaderFragment).isSearchActive()) {
        ((TextView) mEmptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
        BrandUi.visible(mEmptyContactList, View.VISIBLE);
      }
    }

    // Save last position of ListView
    if (mContactList != null && mContactList.getAdapter() != null) {
      setLastPosition(getCurrentFilter(), mContactList.getFirstVisiblePosition());
    }

    // Disable List on restricted content view
    Boolean bEnable = false;
    // Favorites, Phone and All always fill the list. Voip fills it only when the feature check
    // passes. Any other filter leaves the list and messages as they were.
    switch (eContentView) {
      case Favorites:
      case Phone:
      case All:
        if (adapter != null) {
          bEnable = true;
          mContactList.setAdapter(adapter);
          ((BaseAdapter) mContactList.getAdapter()).notifyDataSetChanged();
        } else {
          bEnable = false;

          if (mEmptyContactList != null) {
            ((TextView) mEmptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
            BrandUi.visible(mEmptyContactList, View.VISIBLE);
          }
        }

        if (mContactList != null) {
          if (bEnable) {
            BrandUi.visible(mContactList, View.VISIBLE);
          } else {
            // INVISIBLE keeps the list's layout space, unlike the GONE used when the VoIP feature
            // is unavailable.
            BrandUi.visible(mContactList, View.INVISIBLE);
          }
        }

        if (mErrorMessage != null) {
          BrandUi.visible(mErrorMessage, View.GONE);
        }
        break;

      case Voip:
        // VOIP Users Selected
        VoipCheck voipCheck = new VoipCheck();
        if (getApp().controller.checkVoipContacts(VoipFeatures.VoipFeature.ViewVOIPContacts,voipCheck)) {
          if (adapter != null) {
            bEnable = true;
            mContactList.setAdapter(adapter);
            ((BaseAdapter) mContactList.getAdapter()).notifyDataSetChanged();
          } else {
            bEnable = false;

            if (mEmptyContactList != null) {
              ((TextView) mEmptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
              BrandUi.visible(mEmptyContactList, View.VISIBLE);
            }
          }

          if (mContactList != null) {
            if (bEnable) {
              BrandUi.visible(mContactList, View.VISIBLE);
            } else {
              BrandUi.visible(mContactList, View.INVISIBLE);
            }
          }

          if (mErrorMessage != null) {
            BrandUi.visible(mErrorMessage, View.GONE);
          }

          // VOIP Feature not activated
        } else {
          // The error path needs both views. If either is missing, nothing is hidden or shown.
          if ((mContactList != null) && (mErrorMessage != null)) {
            // Hide contact list
            BrandUi.visible(mContactList, View.GONE);

            // Show error message
            BrandUi.visible(mErrorMessage, View.VISIBLE);
            mErrorMessage.setText(getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + voipCheck.message);
          }
        }
        break;
      default:
        break;
    }

    // The saved row is restored only while the list is shown and the row still exists. For
    // example, a saved row 40 is skipped when the new adapter holds 25 rows.
    if (mContactList != null && mContactList.getVisibility() == View.VISIBLE) {
      int nNeededPosition = getLastPosition(eContentView);
      if (nNeededPosition != -1 && mContactList.getAdapter() != null && (mContactList.getAdapter().getCount() > nNeededPosition)) {
        mContactList.setSelection(nNeededPosition);
      }
    }

    // The switch above may set the list back to visible, so a pane hidden by hideMainPane is
    // hidden again after every update.
    if (mHeaderHidden) {
      hideMainPane();
    }
  }

  @Override
  protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {

    Logger.i("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

    broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastHub.Receiver() {
      //---when the broadcast receivers' intent is received---
      @Override
      public void receive(Intent intent) {
        updateContacts(null);
      }
    });

    broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new BroadcastHub.Receiver() {
      //---when the broadcast receivers' intent is received---
      @Override
      public void receive(Intent intent) {

        Logger.d("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

        ContactFilter eSelectedFilterView = (ContactFilter) intent.getSerializableExtra("SelectedFilterView");
        BaseActivity baseActivity = getBaseActivity();

        // The permission check is skipped when the intent carries no filter or the filter is Voip.
        // When permission is denied, no update runs; this fragment is stored as
        // pendingPermissionFragment and request code 4 is used, the same as in
        // checkContactsPermission.
        if (eSelectedFilterView != null && eSelectedFilterView != ContactFilter.Voip && baseActivity != null) {
          // Check whether we have read contact permission
          int requestPermission = ContextCompat.checkSelfPermission(baseActivity, "android.permission.READ_CONTACTS");
          if (requestPermission == PackageManager.PERMISSION_DENIED) {
            Logger.w("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

            baseActivity.pendingPermissionFragment = ContactsFragment.this;
            ActivityCompat.requestPermissions(baseActivity, new String[]{"android.permission.READ_CONTACTS"}, 4);
            return;
          }
        }
        updateContacts(null);
      }
    });

    broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new BroadcastHub.Receiver() {
      @Override
      public void receive(Intent intent) {

        Logger.d("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

        Contact[] contacts = null;

        // Without UpdateContacts the array stays null, so updateContent loads the filtered
        // contacts. With it, a missing SearchText clears the search and all contacts are passed.
        boolean bUpdateContacts = intent.getBooleanExtra("UpdateContacts", false);

        if (bUpdateContacts) {
          String sSearchText = intent.getStringExtra("SearchText");

          if (sSearchText != null) {
            getApp().contactsManager.setSearchText(sSearchText);
          } else {
            getApp().contactsManager.setSearchText("");
          }

          // Get all Contacts (will be filtered by ContentView)
          contacts = getApp().contactsManager.getAllContacts();
        }

        updateContacts(contacts);
      }
    });

    broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new BroadcastHub.Receiver() {
      @Override
      public void receive(Intent intent) {
        String displayText = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
        // Intents without the selected-filter extra are ignored.
        if (displayText != null) {
          applyContactFilter(displayText);
        }
      }
    });

    // The base subscriptions are added after this fragment's own.
    super.registerBroadcastReceivers(broadcastSubscription);
  }

  @Override
  public void refreshPage(boolean bVisible) {

    Logger.i("FRAGMENT", "[" + this.getClass().getName() + "] Refresh Contacts -> bVisible: " + bVisible);

    if (bVisible) {
      // Check whether we have read contact permission
      checkContactsPermission(bVisible);

      super.refreshPage(bVisible);

      if (mHeaderFragment != null) {
        mHeaderFragment.refreshPage(bVisible);
      }

      FragmentManager fragmentManager = getChildFragmentManager();
      BaseFragment detailsPane = (BaseFragment)fragmentManager.findFragmentById(R.id.detail_pane);
      if (detailsPane != null) {
        // set title
        getBaseActivity().getToolbar().setTitle(detailsPane.mTitle);
      }
    }
  }

  private void checkContactsPermission(boolean bVisible) {
    BaseActivity baseActivity = getBaseActivity();
    Logger.d("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + bVisible);
    if (bVisible) {
      // With no activity the permission check is skipped and the list is updated directly. The
      // update also needs getApp to be non-null.
      if (baseActivity != null) {
        // Check whether we have read contact permission
        int requestPermission = ContextCompat.checkSelfPermission(baseActivity, "android.permission.READ_CONTACTS");
        if (requestPermission == PackageManager.PERMISSION_DENIED) {
          Logger.w("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

          baseActivity.pendingPermissionFragment = ContactsFragment.this;
          ActivityCompat.requestPermissions(baseActivity, new String[]{"android.permission.READ_CONTACTS"}, 4);
          return;
        }
      }

      if (getApp()!= null) {
        updateContacts(null);
      }
    }
  }

  private ContactFilter getCurrentFilter() {
    // This expects the list's adapter to be a non-null ContactsAdapter. The only caller checks for
    // null first.
    ContactsAdapter adapter = (ContactsAdapter)mContactList.getAdapter();
    return adapter.getContentFilter();
  }

  /**
   * Get last position of selector in specified filter view;
   *
   * @param eView Filter view
   * @return Returns last position of selector for given filter view; otherwise -1 if no last position exist
   */
  private int getLastPosition(ContactFilter eView) {
    int nPosition = -1;

    // The lock covers only the log call. The dictionary read below happens outside it.
    CLock.getInstance().myLock();

    try {
      DebugLog.d(this, "getLastPosition - view=%s, position=%d", eView, nPosition);
    } finally {
      CLock.getInstance().myUnlock();
    }

    // Returns -1 when the filter has never stored a position.
    if (mLastPositionDictionary.containsKey(eView)) {
      nPosition = (int) mLastPositionDictionary.get(eView);
    }

    return nPosition;
  }

  /**
   * This callback is invoked when an item in this AdapterView has been clicked.
   *
   * @param parent   The AdapterView where the click happened.
   * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter)
   * @param position The position of the view in the adapter.
   * @param id       The row id of the item that was clicked.
   */
  private void onContactClick(AdapterView parent, View view, int position, long id) {
    Contact contact = null;

    CLock.getInstance().myLock();
    try {
      // Get parent list view item selected
      contact = (Contact)parent.getItemAtPosition(position);

    } finally {
      CLock.getInstance().myUnlock();
    }

    Bundle args = new Bundle();

    // Phone contacts pass their id and Voip contacts their name. A null contact or any other type
    // still opens the detail fragment, carrying only ContactDetailType.
    if (contact != null) {
      switch (contact.getType()) {
        case Phone:
          args.putInt("ContactType", Contact.ContactType.Phone.getTypeValue());
          args.putString("ContactId", contact.getId());
          break;
        case Voip:
          args.putInt("ContactType", Contact.ContactType.Voip.getTypeValue());
          args.putString("ContactName", contact.getName());
          break;
        default:
          break;
      }
    }

    if (mEmptyDetailPane != null) {
      BrandUi.visible(mEmptyDetailPane, View.GONE);
    }

    // Show detail of contact
    args.putInt("ContactDetailType", ContactDetailType.Contact.getValue());

    // m_onItemSelectedListener is set in onAttach and cleared in onDetach, so clicks must arrive
    // while attached.
    m_onItemSelectedListener.onDisplayDetailFragment(args, ContactsFragment.this, new ContactDetailFragment(), null, true);
  }

  /**
   * Set last position of selector in specified filter view;
   *
   * @param eView     Filter view
   * @param nPosition Last position of selector
   */
  private void setLastPosition(ContactFilter eView, int nPosition) {
    CLock.getInstance().myLock();

    try {
      DebugLog.d(this, "setLastPosition - view=%s, position=%d", eView, nPosition);
    } finally {
      CLock.getInstance().myUnlock();
    }

    // Negative positions are never stored, so -1 always means no saved position.
    if (nPosition >= 0) mLastPositionDictionary.put(eView, nPosition);
  }

  public void updateContacts(Contact[] sortedContacts) {
    // updateContent calls setLastPosition and getLastPosition, which take CLock again while it is
    // held here, so the lock is entered twice on the same thread.
    CLock.getInstance().myLock();

    try {
      ContactFilter eContentView = getApp().contactsManager.getContentView();

      updateContent(eContentView, sortedContacts, false);

    } finally {
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Search text callback of the SearchView: applies the text and refreshes the list.
   *
   * @return always false
   */
  @Override
  public boolean onQueryTextSubmit(String query) {

    // A null query is ignored. An empty query is applied only when a search was active before: ""
    // after "ab" clears the search, while "" after "" does nothing.
    if (query != null && (!query.isEmpty() || !mSearchText.isEmpty())) {
      getApp().contactsManager.setSearchText(query);
      mSearchText = query;

      updateContacts(null);
    }

    return false;
  }

  /**
   * Search text callback of the SearchView: applies the text and refreshes the list.
   *
   * @return always false
   */
  @Override
  public boolean onQueryTextChange(String newText) {

    // Same rule as onQueryTextSubmit: empty text is applied only to clear a previous non-empty search.
    if (newText != null && (!newText.isEmpty() || !mSearchText.isEmpty())) {
      getApp().contactsManager.setSearchText(newText);
      mSearchText = newText;

      updateContacts(null);
    }

    return false;
  }

  /**
   * Hides the header and the contact list in portrait mode, and the dialpad button.
   */
  @Override
  public void hideMainPane() {
    // Panes are hidden and mHeaderHidden is set only in portrait. The dialpad button is hidden in
    // every orientation.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      View mainView = getView();

      if (mainView != null) {
        // Hide header pane
        View headerPane = mainView.findViewById(R.id.header_pane);
        if (headerPane != null) {
          BrandUi.visible(headerPane, View.GONE);
        }

        // Hide list view
        View listViewPane = mainView.findViewById(R.id.ListViewMultipleContact);
        if (listViewPane != null) {
          BrandUi.visible(listViewPane, View.GONE);
        }

        // Hide empty contact list
        if (mEmptyContactList != null) {
          BrandUi.visible(mEmptyContactList, View.GONE);
        }

        mHeaderHidden = true;
      }
    }
    BrandUi.visible(mDialpadButton, View.INVISIBLE);
  }

  /**
   * Called when the fragment's activity has been created and this
   * fragment's view hierarchy instantiated.  It can be used to do final
   * initialization once these pieces are in place, such as retrieving
   * views or restoring state.  It is also useful for fragments that use
   * {@link #setRetainInstance(boolean)} to retain their instance,
   * as this callback tells the fragment when it is fully associated with
   * the new activity instance.  This is called after {@link #onCreateView}
   * and before {@link #onViewStateRestored(Bundle)}.
   *
   * @param savedInstanceState If the fragment is being re-created from
   *                           a previous saved state, this is the state.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Listening is turned off before the permission check, which may update the list.
    getApp().contactsManager.setListening(false);

    // Check whether we have read contact permission
    checkContactsPermission(true);

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only RESULT_OK with request code 1983212 is handled. In that case data is expected to be
    // non-null.
    if (resultCode == Activity.RESULT_OK &&
      requestCode == 1983212) {

      Uri contactData = data.getData();

      CLock.getInstance().myLock();
      try {
        DebugLog.d(this, "contactData = %s", contactData);
      } finally {
        CLock.getInstance().myUnlock();
      }
    }
  }

  /**
   * Called when a fragment is first attached to its context.
   * {@link #onCreate(Bundle)} will be called after this.
   *
   * @param context
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnDisplayDetailFragmentListener. Otherwise attaching
    // throws.
    if (context instanceof OnDisplayDetailFragmentListener) {
      m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
    } else {
      throw new ClassCastException(context.toString()
        + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
    }
  }

  @Override
  public boolean onBackPressed() {
    Boolean isHandled = false;

    FragmentManager fm = getChildFragmentManager();
    int count = fm.getBackStackEntryCount();
    // With one entry left, popping it empties the detail pane, so the placeholder is shown first.
    if (mEmptyDetailPane != null && count == 1) {
      BrandUi.visible(mEmptyDetailPane,View.VISIBLE);
    }

    // The back press counts as handled only if the pop did not throw. A failure is logged and
    // reported as unhandled.
    if (count > 0) {
      try {
        fm.popBackStack();
        isHandled = true;
      } catch (Exception e) {
        Logger.w("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());
      }
    }

    return isHandled;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Logger.d("VIEW", "Creating Contacts Fragment");

    View view = inflater.inflate(getLayoutIds(), container, false);

    // Turn off auto update of contact list
    getApp().contactsManager.setAutoUpdate(false);

    // Clear search text
    getApp().contactsManager.setSearchText("");

    // Get empty contact list view
    mEmptyContactList = view.findViewById(R.id.empty_contact_list);

    mErrorMessage = view.findViewById(R.id.MultipleContactsErrorMessage);

    // Get contact list view
    mContactList = view.findViewById(R.id.ListViewMultipleContact);
    mContactList.setFastScrollEnabled(true);
    mContactList.setFastScrollAlwaysVisible(true);

    mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      /**
       * This callback is invoked when an item in this AdapterView has been clicked.
       *
       * @param parent   The AdapterView where the click happened.
       * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter)
       * @param position The position of the view in the adapter.
       * @param id       The row id of the item that was clicked.
       */
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        Logger.d("FRAGMENT", "contacts.onclick");
        onContactClick(parent, view, position, id);
      }
    });


    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Check if header page is available
    mHeaderFragment = (BaseFragment) fm.findFragmentByTag(ContactSearchHeaderFragment.class.getName());
    if (mHeaderFragment == null) {

      mHeaderFragment = ContactSearchHeaderFragment.newInstance();
      ft.replace(R.id.header_pane, mHeaderFragment, ContactSearchHeaderFragment.class.getName());
      ft.commit();
    }

    mEmptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);

    // The placeholder exists only in layouts that have it. It is shown only when no detail
    // fragment is present.
    if (mEmptyDetailPane != null) {
      Fragment details = getChildFragmentManager().findFragmentById(R.id.detail_pane);

      if (details == null) {
        Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

        BrandUi.visible(mEmptyDetailPane, View.VISIBLE);
      }
    }

    mDialpadButton = view.findViewById(R.id.fab_dialpad);
    mDialpadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The dialpad replaces the main pane in the parent manager and goes on the back stack
        // under its class name, so back returns here.
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseFragment dialerFragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
        transaction.replace(R.id.main_pane, dialerFragment, dialerFragment.getClass().getName());
        transaction.addToBackStack(dialerFragment.getClass().getName());
        transaction.commit();
      }
    });

    return view;
  }

  /**
   * Called when the fragment is no longer attached to its activity.  This
   * is called after {@link #onDestroy()}.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    m_onItemSelectedListener = null;
  }

  @Override
  public boolean onKeyboardVisibilityChanged(boolean bVisible) {
    if (mHeaderFragment != null) {

      // On small screens the footer is hidden while the keyboard is visible.
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int height = (int)(size.y / getResources().getDisplayMetrics().density);
      int smallScreenHeight = (int)(getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density);
      // The footer is toggled only at or below the small-screen threshold. The return value always
      // comes from the header when one exists.
      if (height <= smallScreenHeight) {
        View view = getView();
        if (view != null) {
          View footer = view.findViewById(R.id.footer_pane);
          if (bVisible) {
            BrandUi.visible(footer, View.GONE);
          } else {
            BrandUi.visible(footer, View.VISIBLE);
          }
        }
      }

      return mHeaderFragment.onKeyboardVisibilityChanged(bVisible);
    }
    return super.onKeyboardVisibilityChanged(bVisible);
  }

  @Override
  public void onResume() {
    super.onResume();

    Logger.d("FRAGMENT", "[" + this.getClass().getName() + "] onResume()");
    // The list and title are refreshed on every resume.
    updateContacts(null);

    getBaseActivity().getToolbar().setTitle(this.mTitle);
  }

  @Override
  public void showMainPane() {
    BrandUi.visible(mDialpadButton, View.VISIBLE);
    if (getView() != null) {
      // Show header pane
      View headerPane = getView().findViewById(R.id.header_pane);
      if (headerPane != null) {
        BrandUi.visible(headerPane, View.VISIBLE);
      }

      // Show list view
      View listViewPane = getView().findViewById(R.id.ListViewMultipleContact);
      if (listViewPane != null) {
        BrandUi.visible(listViewPane, View.VISIBLE);
      }

      mHeaderHidden = false;
    }
  }

  public void reloadContacts() {

    CLock.getInstance().myLock();

    try {
      ContactFilter eContentView = getApp().contactsManager.getContentView();

      // The full contact list is reloaded from the manager, whatever array was shown before.
      updateContent(eContentView, null, true);

    } finally {
      CLock.getInstance().myUnlock();
    }

  }

  public void applyContactFilter(String displayText) {

    // Labels are matched ignoring case. An unmatched label leaves the content view unchanged, but
    // the toast is still shown. The list is not refreshed here.
    if (displayText.equalsIgnoreCase("Favorites")) {

      getApp().contactsManager.setContentView(ContactFilter.Favorites);

    } else if (displayText.equalsIgnoreCase("Phone")) {

      getApp().contactsManager.setContentView(ContactFilter.Phone);

    } else if (displayText.equalsIgnoreCase("VOIP Users")) {

      getApp().contactsManager.setContentView(ContactFilter.Voip);

    } else if (displayText.equalsIgnoreCase("ALL Contacts")) {

      getApp().contactsManager.setContentView(ContactFilter.All);
    }

    getApp().controller.showToast(getResources().getString(R.string.toast_contact_filter_set) + "\n" + displayText, Toast.LENGTH_SHORT, 0);
  }
}
