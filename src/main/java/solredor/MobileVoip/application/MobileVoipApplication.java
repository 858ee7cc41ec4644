package solredor.MobileVoip.application;

import shared.MobileVoip.MobileApplication;

/**
 * The application named in the manifest. It creates the program's objects once, when Android
 * starts the process, and keeps them for the pages that reach them through getApp().
 */
public class MobileVoipApplication extends MobileApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
