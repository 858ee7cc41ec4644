/*
 * Base application that publishes itself through the static instance during onCreate and then
 * builds the feature configuration; the analytics object exists from construction.
 */
package shared.MobileVoip;

import android.app.Application;

import analytics.Analytics;
import app.communication.FeatureConfig;

/**
 * The base of the application object. It holds the one running instance, which the classes
 * that have no context of their own read through {@link #instance}, the features of this build
 * and the analytics.
 */
public class MobileApplication extends Application {

    /** The running application, set as soon as Android creates it. */
    public static MobileApplication instance;

    /** The features this build offers. */
    public FeatureConfig features;

    /** The server-side account: the message box of push messages. */
    public JavaVoipCommonCodebaseItf.UserAccount.UserAccount accountControl;

    private final Analytics analytics = new Analytics();

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate runs; it is set before features is built.
        instance = this;
        features = new FeatureConfig(this);
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
