package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itelsophtphone.contacts.R;

/**
 * The launcher activity: the main pane, in which the pages are shown, above the bottom
 * navigation with the calls, contacts, messages and top-up tabs.
 */
public class MainActivity extends BaseActivity {

    private BottomNavigationView mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavigation = findViewById(R.id.bottom_navigation);
    }
}
