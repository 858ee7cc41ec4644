/*
 * Small helpers for the history screens: resource ids by name, dp-to-pixel conversion and the test
 * for whether a private call can start.
 */
package com.veldanor.history;

import android.app.Activity;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/** Ids by name, dp sizes and whether VoIP calls can be placed. */
final class SyncButtonUi {
  private SyncButtonUi() {}
  /** The id of the view with the name in the app's resources; 0 when there is none. */
  static int id(Activity a, String name) { return a.getResources().getIdentifier(name, "id", a.getPackageName()); }
  /**
   * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, which gives 53.
   */
  static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
  /** A managed session is active or the VoIP account is logged on, so a private call can be placed. */
  static boolean callReady() { return ManagedClient.active() || UserAccount.getInstance().GetUserState() == IUserAccount.UserState.LoggedOn; }
}
