package com.veldanor.history;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** The brand layer's face to the app: view visibility, the main screen's dressing and its messages panel. */
public final class BrandUi {
  private BrandUi() {}
  public static void visible(View view, int visibility) { if (view != null && view.getVisibility() != visibility) view.setVisibility(visibility); }
  /** Dresses the main screen (ReferenceUi); safe to call whenever the screen changes. */
  public static void tick(Activity a) { ReferenceUi.tick(a); }
  /** Puts the SIM messages panel into the container, once. */
  public static void messages(Activity a, ViewGroup container) { SmsInboxUi.attach(a, container); }
}
