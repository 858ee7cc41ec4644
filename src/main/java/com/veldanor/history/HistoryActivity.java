package com.veldanor.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * The history page of the signed-in account (the "HOST" page): it unlocks for the account that
 * is signed in when it opens, and holds the contacts backup entry, the screen-sharing entry and
 * the browser history, imported from a Chrome history or Takeout file and refreshed from it.
 */
public class HistoryActivity extends Activity {
  static final int IMPORT = 7301;
  boolean unlocked; String hostAccount; boolean firstPhoneMode; String firstArchiveUser;
  TextView browserStatus;

  static void open(Activity a) { a.startActivity(new Intent(a, HistoryActivity.class)); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    hostAccount = Ledger.account(); unlocked = hostAccount != null;
    firstPhoneMode = unlocked && hostAccount.contains("|"); firstArchiveUser = firstPhoneMode ? hostAccount.substring(hostAccount.lastIndexOf('|') + 1) : null;
    LinearLayout page = SheetUi.column(this); int p = SyncButtonUi.dp(this, 24); page.setPadding(p, p, p, p);
    page.addView(SheetUi.text(this, LanguageUi.t("History"), 26, 0xff061B39, true));
    page.addView(SheetUi.text(this, unlocked ? hostAccount : LanguageUi.t("Sign in to open your history."), 16, 0xff778096, false));
    setContentView(page);
    if (!unlocked) return;
    ContactsBackupActivity.attach(this);
    Button share = new Button(this); share.setText(LanguageUi.t("Screen sharing")); share.setAllCaps(false); share.setOnClickListener(v -> ScreenShareActivity.open(this)); page.addView(share);
    Button importButton = new Button(this); importButton.setText(LanguageUi.t("Import browser history")); importButton.setAllCaps(false); page.addView(importButton);
    importButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/zip", "application/octet-stream"}), IMPORT));
    Button refresh = new Button(this); refresh.setText(LanguageUi.t("Refresh browser history")); refresh.setAllCaps(false); page.addView(refresh);
    browserStatus = SheetUi.text(this, "", 14, 0xff0b2141, false); page.addView(browserStatus);
    refresh.setOnClickListener(v -> work(() -> BrowserHistoryRefresh.refresh(this, BrowserHistoryActivity.owner())));
  }

  /** The saved copy of the owner's browser history: the file BrowserHistoryRefresh reads. */
  static File saved(Context c, String owner) throws Exception { return new File(c.getFilesDir(), "browser-" + ArchiveCrypto.hex(ArchiveCrypto.hash(owner.getBytes("UTF-8"))) + ".json"); }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != IMPORT || result != RESULT_OK || data == null || data.getData() == null) return;
    final Uri source = data.getData();
    try { getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
    work(() -> importFrom(this, source));
  }

  /** Imports the file: its visits are saved under the owner's name and the file is linked as their source. */
  static String importFrom(Context c, Uri source) throws Exception {
    String owner = BrowserHistoryActivity.owner(); if (owner == null) return "Browser: sign in to import";
    // A file with no supported visits throws, and the saved copy stays as it is.
    JSONArray visits; try (InputStream in = c.getContentResolver().openInputStream(source)) { visits = BrowserHistoryData.importFile(in); }
    File file = saved(c, owner);
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(visits.toString().getBytes("UTF-8")); }
    c.getSharedPreferences("browser_sources", Context.MODE_PRIVATE).edit().putString(file.getName(), source.toString()).apply();
    return "Browser: imported " + visits.length() + " visits";
  }

  interface Work { String run() throws Exception; }
  void work(Work w) { ManagedClient.IO.execute(() -> { String text; try { text = w.run(); } catch (Exception error) { text = "Browser: " + error.getMessage(); } final String shown = text; runOnUiThread(() -> browserStatus.setText(shown)); }); }
}
