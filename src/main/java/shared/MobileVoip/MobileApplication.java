package shared.MobileVoip;

import android.app.Application;

/**
 * The base of the application object. It holds the one running instance, which the classes
 * that have no context of their own read through {@link #instance}.
 */
public class MobileApplication extends Application {

    /** The running application, set as soon as Android creates it. */
    public static MobileApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
