package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.MobileVoip.ui.activities.BaseActivity;

/** The main screen's menu: the "More" sheet, and pages opened by name. */
final class MainMenuUi {
  private MainMenuUi() {}
  /**
   * Hides the old bottom navigation under the new tab bar, which takes its touches; it stays for
   * selecting the tabs.
   */
  static void hideOld(Activity a) { View nav = a.findViewById(SyncButtonUi.id(a, "bottom_navigation")); if (nav != null && nav.getAlpha() != 0f) { nav.setAlpha(0f); nav.setElevation(0f); } }
  /** Shows the page of the class with the name in the main pane. */
  static void screen(Activity a, String name) {
    try { if (a instanceof BaseActivity) ((BaseActivity) a).showFragment(Class.forName(name)); } catch (ClassNotFoundException ignored) {}
  }
  /** The "More" sheet: the local call recordings, the history page, the contacts and top-up tabs. */
  static void show(final Activity a) {
    LinearLayout sheet = SheetUi.column(a); int p = SyncButtonUi.dp(a, 20); sheet.setPadding(p, p, p, p);
    final AlertDialog[] dialog = new AlertDialog[1];
    SheetUi.header(a, sheet, "More", LanguageUi.t("Calls") + " · " + LanguageUi.t("History"), () -> dialog[0].dismiss());
    entry(a, sheet, 0, "Call recordings", () -> { dialog[0].dismiss(); SimManualRecording.showAll(a); });
    entry(a, sheet, 5, "History", () -> { dialog[0].dismiss(); HistoryActivity.open(a); });
    entry(a, sheet, 1, "Contacts", () -> { dialog[0].dismiss(); tab(a, "nav_contacts"); });
    entry(a, sheet, 3, "Top up", () -> { dialog[0].dismiss(); tab(a, "nav_topup"); });
    dialog[0] = SheetUi.open(a, sheet);
  }
  /** Selects the tab of the old bottom navigation with the name, as the new tab bar does. */
  private static void tab(Activity a, String name) { if (a instanceof BaseActivity) ((BaseActivity) a).navigateTo(SyncButtonUi.id(a, name), null); }
  private static void entry(Activity a, LinearLayout sheet, int icon, String label, Runnable open) {
    TextView row = SheetUi.text(a, LanguageUi.t(label), 18, 0xff061B39, false); int size = SyncButtonUi.dp(a, 28);
    SheetUi.Icon drawable = new SheetUi.Icon(icon, 0xff075db4); drawable.setBounds(0, 0, size, size); row.setCompoundDrawables(drawable, null, null, null);
    row.setCompoundDrawablePadding(SyncButtonUi.dp(a, 12)); row.setPadding(0, SyncButtonUi.dp(a, 14), 0, SyncButtonUi.dp(a, 14));
    row.setOnClickListener(v -> open.run()); sheet.addView(row);
  }
}
