package com.veldanor.history;

import android.app.Activity;
import android.widget.TextView;

import java.util.Locale;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/** The VoIP account's balance on the balance card while that account is logged on; a managed session has none here. */
final class BalanceUi {
  private BalanceUi() {}
  static void update(Activity a) {
    TextView amount = a.findViewById(SyncButtonUi.id(a, "itel_balance_amount")); if (amount == null) return;
    String currency = UserAccount.getInstance().GetCurrency();
    String text = UserAccount.getInstance().GetUserState() == IUserAccount.UserState.LoggedOn ? String.format(Locale.US, "%s %.2f", currency, UserAccount.getInstance().GetBalance() / 1e6) : "—";
    ReferenceUi.setLabel(amount, text);
  }
}
