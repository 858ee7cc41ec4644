/*
 * Sends a recording message to SimCallActivity.recordingFeedback when that is the activity;
 * otherwise shows it translated as a long toast on the UI thread, and a null activity drops it.
 */
package com.veldanor.history;

import android.app.Activity;
import android.widget.Toast;

/** A recording's message, on the call screen it belongs to, else as a toast. */
final class RecordingUi {
  private RecordingUi() {}
  static void feedback(Activity a, String message) {
    if (a instanceof SimCallActivity) ((SimCallActivity) a).recordingFeedback(message);
    else if (a != null) a.runOnUiThread(() -> Toast.makeText(a, LanguageUi.t(message), Toast.LENGTH_LONG).show());
  }
}
