package com.veldanor.history;

/** The browser history kept for the signed-in archive user, imported on the history page. */
final class BrowserHistoryActivity {
  private BrowserHistoryActivity() {}
  /** The archive user: the part of the signed-in account after its last "|", or the account. */
  static String owner() { String account = Ledger.account(); return account == null ? null : account.substring(account.lastIndexOf('|') + 1); }
}
