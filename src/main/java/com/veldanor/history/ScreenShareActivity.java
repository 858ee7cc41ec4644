/*
 * Shows the screen-sharing screen with an explanation, a live status line and start and stop
 * buttons. open() launches it only after ScreenShareAccess.grant() succeeds, and onCreate()
 * consumes that grant, or restores it after recreation, to decide whether starting is allowed. A
 * one-second refresh, run between onResume() and onPause(), mirrors ScreenShareService's static
 * state into the buttons and keeps the screen on while sharing. Starting hands off to
 * QualityPermissionsActivity with the PROJECTION request code.
 */
package com.veldanor.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScreenShareActivity extends Activity {
    private static final int PROJECTION = 9911, NOTIFICATIONS = 9912;
    private TextView status;
    private Button start, stop;
    private boolean choosing, eligible = true, hostAuthorized; private String account;
    private final Handler timer = new Handler();
    /**
     * Reschedules itself every second; onPause() removes it so it stops while the screen is
     * hidden.
     */
    private final Runnable refresh = new Runnable() { public void run() {
        boolean sharing = ScreenShareService.active;
        status.setText(LanguageUi.t(ScreenShareService.status));
        // Start needs a host grant, no running session and no pending request; stop follows the
        // service's active flag alone.
        start.setEnabled(hostAuthorized && eligible && !sharing && !choosing);
        stop.setEnabled(sharing);
        if (sharing) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timer.postDelayed(this, 1_000);
    } };

    static void open(HistoryActivity activity) {
        if (ScreenShareAccess.grant(activity))
            activity.startActivity(new Intent(activity, ScreenShareActivity.class));
    }

    /**
     * A grant is consumed once, so after recreation the account comes from saved state, and only
     * if it still matches the signed-in account.
     */
    public void onCreate(Bundle state) { super.onCreate(state); account = ScreenShareAccess.consume();
        if (state != null && state.getBoolean("hostAuthorized")) {
            String restored = state.getString("hostAccount");
            try { if (restored != null && restored.equals(Ledger.account())) account = restored; }
            catch (Exception ignored) { }
        }
        hostAuthorized = account != null;
        // Without a grant the screen only stays open to stop a running session; otherwise it
        // returns to the history screen.
        if (!hostAuthorized && !ScreenShareService.active) { HistoryActivity.open(this); finish(); return; }
        getWindow().setStatusBarColor(0xfff4f8fc);
        getWindow().setNavigationBarColor(0xfff4f8fc);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xfff4f8fc);
        LinearLayout root = SheetUi.column(this); int padding = SheetUi.dp(this, 24);
        root.setPadding(padding, padding + SheetUi.dp(this, 16), padding, padding);
        SheetUi.header(this, root, "Screen sharing", "iTel Mobile Switch", new Runnable() { public void run() { finish(); }});

        TextView copy = SheetUi.text(this, LanguageUi.t("Share your whole phone screen with the iTel owner dashboard, including other apps. Quality requests Android approval for each session. Screen only; no audio."), 17, 0xff33475e, false);
        copy.setPadding(0, padding, 0, padding); root.addView(copy);
        TextView address = SheetUi.text(this, "screenshare.example/dashboard", 16, 0xff005dca, true);
        address.setTextIsSelectable(true); root.addView(address);
        TextView notice = SheetUi.text(this, LanguageUi.t("Sharing continues while you use other apps. Stop here, from the notification, or from the Android sharing control."), 16, 0xff52647a, false);
        notice.setPadding(0, padding, 0, padding); root.addView(notice);
        status = SheetUi.text(this, "", 17, 0xff061b39, true); root.addView(status);
        start = button(root, "Start screen sharing", 0xff006bea);
        stop = button(root, "Stop sharing", 0xffc72246);
        start.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { begin(); }});
        stop.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { ScreenShareService.stop(ScreenShareActivity.this); }});
        scroll.addView(root); setContentView(scroll);
    }

    private Button button(LinearLayout root, String label, int color) { Button button = new Button(this);
        button.setText(LanguageUi.t(label)); button.setTextSize(17); button.setTextColor(Color.WHITE); button.setAllCaps(false);
        button.setBackground(SheetUi.round(color, 14, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SheetUi.dp(this, 58));
        params.topMargin = SheetUi.dp(this, 18); root.addView(button, params); return button; }

    private void begin() { if (!hostAuthorized || !eligible || ScreenShareService.active || choosing) return;
        // The account is checked again since sign-in may have changed after the grant; a mismatch
        // or exception only sets the status text.
        try { if (account == null || !account.equals(Ledger.account())) throw new IllegalStateException(); }
        catch (Exception error) { ScreenShareService.status = "Sign in before sharing your screen."; return; }
        // choosing and the disabled button keep a second tap from sending another request before a
        // result arrives.
        choosing = true; start.setEnabled(false);
        QualityPermissionsActivity.screen(this, PROJECTION); }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Any result for the projection request clears choosing, so the next refresh can enable
        // start again.
        if (requestCode == PROJECTION) choosing = false; }

    protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state);
        state.putBoolean("hostAuthorized", hostAuthorized); state.putString("hostAccount", account); }
    protected void onResume() { super.onResume();
        // status is null when onCreate() returned early without building views.
        if (status == null) return;
        // Removing a pending run first keeps a single refresh chain scheduled.
        timer.removeCallbacks(refresh); refresh.run(); }
    /**
     * Clears keep-screen-on so the screen can sleep while paused.
     */
    protected void onPause() { timer.removeCallbacks(refresh); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onPause(); }
}
