package com.veldanor.history;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.itelsophtphone.contacts.R;
import shared.MobileVoip.MobileApplication;

/** The app's language, English or Arabic as the phone's language is, and its texts from res/raw/language.txt. */
final class LanguageUi {
  private static Map<String, String> toArabic, toEnglish;
  private LanguageUi() {}
  static boolean arabic() { return "ar".equals(Locale.getDefault().getLanguage()); }
  /** The text in the app's language; a text the table lacks, or null, comes back as it is ("" for null). */
  static String t(String text) {
    if (text == null) return "";
    load(); String other = (arabic() ? toArabic : toEnglish).get(text);
    return other != null ? other : text;
  }
  /** The language's locale and layout direction on the activity. */
  static void apply(Activity a) {
    Locale locale = arabic() ? new Locale("ar") : Locale.ENGLISH; Configuration c = new Configuration(a.getResources().getConfiguration()); c.setLocale(locale);
    a.getResources().updateConfiguration(c, a.getResources().getDisplayMetrics());
    a.getWindow().getDecorView().setLayoutDirection(arabic() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
  }
  private static synchronized void load() {
    if (toArabic != null) return; Map<String, String> ar = new HashMap<>(), en = new HashMap<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(MobileApplication.instance.getResources().openRawResource(R.raw.language), StandardCharsets.UTF_8))) {
      for (String line; (line = in.readLine()) != null; ) { int tab = line.indexOf('\t'); if (line.startsWith("#") || tab < 0) continue; ar.put(line.substring(0, tab), line.substring(tab + 1)); en.put(line.substring(tab + 1), line.substring(0, tab)); }
    } catch (Exception ignored) {}
    toArabic = ar; toEnglish = en;
  }
}
