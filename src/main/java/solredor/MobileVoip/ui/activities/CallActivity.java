package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import com.itelsophtphone.contacts.R;

import screens.AccountingFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The call screen: the in-call page of a VoIP call, or the page of a callback call.
 */
public class CallActivity extends BaseActivity
{
    /** The call screen that is open, or null. */
    public static CallActivity instance = null;

    /** The page the call screen shows. */
    public BaseFragment activeFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_call);
        if (savedInstanceState == null)
        {
            MobileVoipApplication application = (MobileVoipApplication) getApplication();
            activeFragment = application.communication.getPhone2PhoneInformation() != null
                    ? new AccountingFragment() : new ActiveCallDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_pane, activeFragment, activeFragment.getClass().getName())
                    .commitNow();
        }
        else
        {
            activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_pane);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }
}
