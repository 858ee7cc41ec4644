/*
 * Reads the dial field and offers four ways to call the number in a dialog. A private call goes to
 * ReferenceUi with the number as typed. Callback and local access calls go to
 * MainActivity.startCall with the normalized number and the matching call type id. A SIM call goes
 * to TelecomManager.placeCall as a tel URI.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dialer.DialerFragment;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The green call button: the typed number as a SIM call through Telecom, as a private call over
 * VoIP, or as a callback call or a call by local access through the main screen's call start.
 */
final class SimDialActivity {
  private SimDialActivity() {}
  static void route(final Activity a, View clicked) {
    // Does nothing when the layout has no dial field of the right type.
    View field = a.findViewById(SyncButtonUi.id(a, "dialpad_edittext")); if (!(field instanceof EditText)) return;
    final EditText input = (EditText) field; final String number = input.getText().toString().trim();
    if (number.isEmpty()) { input.setError(LanguageUi.t("Enter number")); input.requestFocus(); return; }
    String[] choices = {"SIM call", "Private call", "Callback call", "Call by local access"};
    for (int i = 0; i < choices.length; i++) choices[i] = LanguageUi.t(choices[i]);
    // w is the index in choices: 0 SIM call, 1 private call, 2 callback call, 3 local access call.
    new AlertDialog.Builder(a).setTitle(LanguageUi.t("Call")).setItems(choices, (d, w) -> {
      if (w == 1) { ReferenceUi.placePrivateCall(a, number); return; }
      // Only MainActivity can start these calls; from any other activity the choice does nothing.
      if (w > 1) { if (a instanceof MainActivity) ((MainActivity) a).startCall(SyncButtonUi.id(a, w == 2 ? "fab_call_back_type" : "fab_local_access_type"), DialerFragment.normalizeNumber(number), null); return; }
      // Without CALL_PHONE, placeCall throws SecurityException. The permission is then requested
      // with code 95, and the user must choose again after granting it.
      try { a.getSystemService(TelecomManager.class).placeCall(Uri.fromParts("tel", number, null), null); }
      catch (SecurityException denied) { a.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 95); Toast.makeText(a, "Allow phone calls to call over the SIM", Toast.LENGTH_LONG).show(); }
    }).show();
  }
}
