/*
 * request and role start system prompts on the asking activity itself. screen instead launches
 * this activity for a result. This activity shows the capture prompt once when created, acts on
 * its answer in onActivityResult, and always finishes there, passing the result code back.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks Android for permissions, roles and the screen-capture consent. Permission results reach
 * the asking activity's onRequestPermissionsResult, role results its onActivityResult. The
 * screen consent is asked by this activity itself, which hands a given consent on to
 * ScreenShareService with the signed-in account and returns the result to the asking activity.
 */
public class QualityPermissionsActivity extends Activity {
  /**
   * CONSENT is the request code of this activity's own capture prompt; ROLE is the code used for
   * role requests.
   */
  static final int ROLE = 102, CONSENT = 1;
  static void request(Activity a, String[] permissions, int requestCode) { a.requestPermissions(permissions, requestCode); }
  static void role(Activity a, String role, int requestCode) {
    RoleManager roles = a.getSystemService(RoleManager.class);
    // Throws when the platform has no RoleManager or the role can't be held here, before any
    // prompt appears, so callers must catch it.
    if (roles == null || !roles.isRoleAvailable(role)) throw new IllegalStateException("Role unavailable: " + role);
    a.startActivityForResult(roles.createRequestRoleIntent(role), requestCode);
  }
  /** True when the result was this class's own; false for the role request (102) and anything else. */
  static boolean dispatch(Activity a, int requestCode, Intent data) { return false; }
  /**
   * The caller's request code receives the result code of the capture prompt.
   */
  static void screen(Activity a, int requestCode) { a.startActivityForResult(new Intent(a, QualityPermissionsActivity.class).setAction("screen"), requestCode); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The prompt is shown only on a fresh start; after a recreation the earlier prompt's result
    // still arrives, so it isn't asked twice.
    if (state == null) startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CONSENT);
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // If Ledger.account throws, account stays null and no service is started.
    String account = null; try { account = Ledger.account(); } catch (Exception ignored) {}
    if (request == CONSENT && result == RESULT_OK && data != null && account != null)
      startForegroundService(new Intent(this, ScreenShareService.class).putExtra("resultCode", result).putExtra("consentData", data).putExtra("account", account));
    // The result code is passed on without data, whether or not consent was given.
    setResult(result); finish();
  }
}
