package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.itelsophtphone.contacts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import capture.ShadowScreenCapture;
import server.AccountServer;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreenCapture.Manager.class, ShadowScreenCapture.class, ShadowScreenCapture.Reader.class})
public class ScreenShareTest {

    private AccountServer server;
    private MainActivity main;

    @Before
    public void signedInAndUnlocked() throws Exception {
        server = AccountServer.start("carol:sunrise9:carolarchive");
        ManagedClient.end();
        ManagedClient.setServer(RuntimeEnvironment.getApplication(), server.url());
        main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText("carol");
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("sunrise9");
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        ManagedAccountTest.await(ManagedClient::active);
        ShadowScreenCapture.window = main;
    }

    @After
    public void stop() {
        ManagedClient.end();
        server.stop();
        ScreenShareService.active = false;
    }

    private static Button button(Activity activity, String label) {
        return find((ViewGroup) activity.findViewById(android.R.id.content), label);
    }

    private static Button find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button inside = find((ViewGroup) child, label);
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }

    /** Waits while the clock runs, as the capture and the upload go by time. */
    private static void awaitSharing(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static java.awt.image.BufferedImage decode(byte[] jpeg) {
        try {
            return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The pixel is the colour, give or take what JPEG changes. */
    private static boolean near(int pixel, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    /** The sharing page, opened from the history page's entry. */
    private ScreenShareActivity openSharingPage() {
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        button(history, "Screen sharing").performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(ScreenShareActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ScreenShareActivity.class, open).setup().get();
    }

    /** Start, and Android's consent answered with the result; returns the service start, if any. */
    private Intent startWithConsent(ScreenShareActivity page, int result) {
        button(page, "Start screen sharing").performClick();
        Intent permissions = shadowOf(page).getNextStartedActivityForResult().intent;
        QualityPermissionsActivity consent = Robolectric.buildActivity(QualityPermissionsActivity.class, permissions).setup().get();
        Intent ask = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(ask, result, result == Activity.RESULT_OK ? new Intent("granted") : null);
        assertTrue(consent.isFinishing());
        shadowOf(page).receiveResult(permissions, result, null);
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !ScreenShareService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void startOpensASessionWithItsNotificationAndTheNotificationsStopEndsIt() throws Exception {
        ScreenShareActivity page = openSharingPage();
        Intent start = startWithConsent(page, Activity.RESULT_OK);
        assertEquals("carol|carolarchive", start.getStringExtra("account"));
        ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(shown);
        awaitSharing(() -> server.hasScreenSession() && "Screen sharing is active.".equals(ScreenShareService.status));
        assertTrue(ScreenShareService.active);
        awaitSharing(() -> server.getLatestFrame() != null);
        assertEquals((byte) 0xFF, server.getLatestFrame()[0]);
        assertEquals((byte) 0xD8, server.getLatestFrame()[1]);
        // A frame decoded at the server shows the window's own colours: its page and its balance card.
        View root = main.getWindow().getDecorView();
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(window));
        View card = main.findViewById(R.id.itel_balance_card);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        int[][] points = {{root.getWidth() / 2, root.getHeight() / 2}, {at[0] + card.getWidth() * 6 / 10, at[1] + card.getHeight() * 3 / 10}};
        assertFalse(near(window.getPixel(points[0][0], points[0][1]), window.getPixel(points[1][0], points[1][1])));
        awaitSharing(() -> {
            java.awt.image.BufferedImage frame = decode(server.getLatestFrame());
            for (int[] point : points) {
                int x = point[0] * frame.getWidth() / root.getWidth(), y = point[1] * frame.getHeight() / root.getHeight();
                if (!near(frame.getRGB(x, y), window.getPixel(point[0], point[1]))) {
                    return false;
                }
            }
            return true;
        });

        controller.get().onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        awaitSharing(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        awaitSharing(() -> server.getStoppedScreenSession() != null);
        assertFalse(ScreenShareService.active);
    }

    @Test
    public void refusedConsentLeavesStartUsableAndAServerRefusalSaysFirstPhoneOnly() throws Exception {
        ScreenShareActivity page = openSharingPage();
        assertNull(startWithConsent(page, Activity.RESULT_CANCELED));
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(button(page, "Start screen sharing").isEnabled());
        assertFalse(ScreenShareService.active);

        ManagedClient.request("owner/register", new JSONObject().put("account", "carol|carolarchive").put("deviceId", "another-phone"), 5000);
        Intent start = startWithConsent(page, Activity.RESULT_OK);
        Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
        awaitSharing(() -> "Screen sharing is available only on the first phone for this account.".equals(ScreenShareService.status));
        assertFalse(ScreenShareService.active);
    }

    @Test
    public void withoutAValidGrantThePageDoesNotOpenAndAnEndedSessionOrAChangedAccountStopsTheShare() throws Exception {
        ScreenShareActivity ungranted = Robolectric.buildActivity(ScreenShareActivity.class).setup().get();
        assertTrue(ungranted.isFinishing());
        assertEquals(HistoryActivity.class.getName(), shadowOf(ungranted).getNextStartedActivity().getComponent().getClassName());

        Intent start = startWithConsent(openSharingPage(), Activity.RESULT_OK);
        ServiceController<ScreenShareService> sharing = Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
        awaitSharing(() -> server.getLatestFrame() != null);
        server.endScreenSessions();
        awaitSharing(() -> !ScreenShareService.active);
        sharing.destroy();

        Robolectric.buildService(ScreenShareService.class, start).create().startCommand(0, 1);
        awaitSharing(server::hasScreenSession);
        ManagedClient.end();
        awaitSharing(() -> !ScreenShareService.active);
        assertEquals("Screen sharing is stopped.", ScreenShareService.status);
    }
}
