package app.debugsettings;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The base of the detail pages of the settings tab.
 */
public class DetailBaseFragment extends BaseFragment
{
}
