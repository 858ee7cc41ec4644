package com.veldanor.history;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Picks a contact's number for the main screen: a contacts button in the call row opens the
 * phone's contact picker through this activity, and the picked number goes into the number field.
 */
public class ContactsPickerActivity extends Activity {
  static final int PICK = 1;
  static volatile String picked;

  static void attach(Activity a, LinearLayout row) {
    View field = a.findViewById(SyncButtonUi.id(a, "dialpad_edittext"));
    String number = picked; if (number != null && field instanceof EditText) { picked = null; ((EditText) field).setText(number); }
    if (row.findViewWithTag("reference-contacts") != null) return;
    ImageButton button = new ImageButton(a); button.setTag("reference-contacts"); button.setContentDescription("Contacts");
    button.setImageDrawable(new SheetUi.Icon(1, 0xffffffff)); button.setBackground(ReferenceUi.round(0xff607d8b, SyncButtonUi.dp(a, 100)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SyncButtonUi.dp(a, 64), SyncButtonUi.dp(a, 64)); lp.leftMargin = SyncButtonUi.dp(a, 24);
    row.addView(button, lp); button.setOnClickListener(v -> a.startActivity(new Intent(a, ContactsPickerActivity.class)));
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (state == null) startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK);
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK && result == RESULT_OK && data != null && data.getData() != null)
      try (Cursor c = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) { if (c != null && c.moveToFirst()) picked = c.getString(0); }
      catch (RuntimeException ignored) {}
    finish();
  }
}
