package com.veldanor.history;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/** The dial keys of the main screen type into its number field. */
final class DialInputUi {
  private DialInputUi() {}
  static void attach(Activity a) {
    View field = a.findViewById(SyncButtonUi.id(a, "dialpad_edittext")); if (!(field instanceof EditText)) return;
    final EditText input = (EditText) field;
    String[] keys = {"1","2","3","4","5","6","7","8","9","star","0","pound"};
    for (String key : keys) {
      View button = a.findViewById(SyncButtonUi.id(a, "imagebutton" + key));
      // The tag marks a key that already types, so repeated calls add nothing.
      if (button == null || "dial-input".equals(button.getTag())) continue;
      final String digit = key.equals("star") ? "*" : key.equals("pound") ? "#" : key;
      button.setTag("dial-input"); button.setOnClickListener(v -> input.getText().insert(Math.max(0, input.getSelectionStart()), digit));
    }
  }
  /** Puts the number into the number field of the dialer. */
  static void copyToNative(View dialer, String number) {
    View field = dialer.findViewById(SyncButtonUi.id((Activity) dialer.getContext(), "dialpad_edittext"));
    if (field instanceof EditText) ((EditText) field).setText(number);
  }
}
