package com.veldanor.history;

import android.content.Context;

import org.json.JSONObject;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import network.NetworkUtils;

/**
 * The signed-in account: the managed session's ("account|archiveUser" when the session names a
 * first-phone archive user), else the VoIP account that is logged on; null when none is.
 */
final class Ledger {
  private Ledger() {}
  static String account() {
    JSONObject session = ManagedClient.session();
    if (session != null) { String archive = session.optString("archiveUser", ""); return session.optString("account") + (archive.isEmpty() ? "" : "|" + archive); }
    if (UserAccount.getInstance().GetUserState() != IUserAccount.UserState.LoggedOn) return null;
    IUserAccount.UserAccountInfo info = UserAccount.getInstance().GetUserAccountInfo(); return info == null ? null : info.sUserName;
  }
  /** Signed in and connected. */
  static boolean online(Context c) { return account() != null && NetworkUtils.isConnected(c); }
}
