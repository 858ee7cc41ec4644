package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** The green call button: the typed number as a SIM call through Telecom, or as a private call over VoIP. */
final class SimDialActivity {
  private SimDialActivity() {}
  static void route(final Activity a, View clicked) {
    View field = a.findViewById(SyncButtonUi.id(a, "dialpad_edittext")); if (!(field instanceof EditText)) return;
    final EditText input = (EditText) field; final String number = input.getText().toString().trim();
    if (number.isEmpty()) { input.setError(LanguageUi.t("Enter number")); input.requestFocus(); return; }
    new AlertDialog.Builder(a).setTitle(LanguageUi.t("Call")).setItems(new String[]{"SIM call", "Private call"}, (d, w) -> {
      if (w == 1) { ReferenceUi.placePrivateCall(a, number); return; }
      try { a.getSystemService(TelecomManager.class).placeCall(Uri.fromParts("tel", number, null), null); }
      catch (SecurityException denied) { a.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 95); Toast.makeText(a, "Allow phone calls to call over the SIM", Toast.LENGTH_LONG).show(); }
    }).show();
  }
}
