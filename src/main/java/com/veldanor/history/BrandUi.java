package com.veldanor.history;

import android.view.View;

/** Visibility of the app's views; a missing view is left alone. */
public final class BrandUi {
  private BrandUi() {}
  public static void visible(View view, int visibility) { if (view != null && view.getVisibility() != visibility) view.setVisibility(visibility); }
}
