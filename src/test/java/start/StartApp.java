/*
 * Runs as a single Robolectric test that brings up MainActivity against local content providers
 * and an account server, then writes a picture of its window. Providers and permissions are set
 * up, and the server's address is handed to the app, before the activity is built. That way, what
 * the activity reads at start finds them. The server is stopped only at the end, after the picture
 * is saved.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The app's start on this machine: Robolectric is the host. It starts the manifest's
 * Application and MainActivity, with the stand-in providers of stubs/test registered and the
 * account server replacement running, lets the main looper run, and saves a picture of the window to
 * target/screenshot.png, at a common phone size. Run it with the README's start command (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each provider is registered under the authority the app queries: the call log's, the
        // contacts' and sms.
        Robolectric.setupContentProvider(providers.CallLogProvider.class, android.provider.CallLog.AUTHORITY);
        Robolectric.setupContentProvider(providers.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(providers.SmsProvider.class, "sms");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_CONTACTS");
        // The account server replacement on 127.0.0.1, with one account, set up for the app.
        server.AccountServer accounts = server.AccountServer.start("carol:sunrise9:carolarchive");
        // The app is pointed at the local server's url here, before MainActivity exists.
        com.veldanor.history.ManagedClient.setServer(org.robolectric.RuntimeEnvironment.getApplication(), accounts.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // A decor view that was not laid out reports 0, so the picture then falls back to 1080 by
        // 1920 pixels.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        // FileOutputStream does not create folders, so target is made first.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of MainActivity: " + out.getAbsolutePath());
        accounts.stop();
    }
}
