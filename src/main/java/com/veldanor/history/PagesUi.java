/*
 * Sets the bottom navigation's tab titles to their LanguageUi translations. tick returns when that
 * view is missing or of another type, skips tabs without a menu item, and calls setTitle only when
 * the text differs.
 */
package com.veldanor.history;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The tab titles in the app's language. */
final class PagesUi {
  private PagesUi() {}
  static void tick(Activity a) {
    // id gives 0 for an unknown name, and findViewById(0) finds nothing, so the check fails.
    View nav = a.findViewById(SyncButtonUi.id(a, "bottom_navigation")); if (!(nav instanceof BottomNavigationView)) return;
    Menu menu = ((BottomNavigationView) nav).getMenu(); String[][] tabs = {{"nav_history", "Calls"}, {"nav_messages", "Messages"}};
    for (String[] tab : tabs) { android.view.MenuItem item = menu.findItem(SyncButtonUi.id(a, tab[0])); String title = LanguageUi.t(tab[1]); if (item != null && !title.contentEquals(item.getTitle())) item.setTitle(title); }
  }
}
