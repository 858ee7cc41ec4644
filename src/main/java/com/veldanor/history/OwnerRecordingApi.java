/*
 * Keeps one token per account in the preferences "owner_recording". body looks up the token; the
 * first time for an account, it posts owner/register with the account and the device id from
 * FirstPhoneArchive, then stores the token, the account and the primary flag. primary and same
 * read back what the last registration stored.
 */
package com.veldanor.history;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * The owner's registration with the account server for a VoIP-signed account: "owner/register"
 * gives the account a token (and tells whether this phone is the account's first, primary
 * phone); the auth body of the account's calls carries it.
 */
final class OwnerRecordingApi {
  private OwnerRecordingApi() {}
  private static SharedPreferences prefs() { return MobileApplication.instance.getSharedPreferences("owner_recording", Context.MODE_PRIVATE); }
  /** The auth body for the account, registering it first when it has no token yet. */
  static synchronized JSONObject body(String account) throws Exception {
    // The method is synchronized, so two threads asking for an unregistered account register it
    // only once.
    String token = prefs().getString("token:" + account, null);
    if (token == null) {
      // A failed request throws before anything is stored, so the next call tries to register
      // again.
      JSONObject answer = ManagedClient.request("owner/register", new JSONObject().put("account", account).put("deviceId", FirstPhoneArchive.device(MobileApplication.instance, account)), 10000);
      token = answer.getString("token");
      // account and primary are single values, so registering another account overwrites them
      // while tokens stay per account.
      prefs().edit().putString("token:" + account, token).putString("account", account).putBoolean("primary", answer.optBoolean("primary", false)).apply();
    }
    return new JSONObject().put("account", account).put("token", token);
  }
  /** This phone is the primary phone of the registered account. */
  static boolean primary() { return prefs().getBoolean("primary", false); }
  /** The registration is the account's. */
  static boolean same(String account) { return account != null && account.equals(prefs().getString("account", null)); }
}
