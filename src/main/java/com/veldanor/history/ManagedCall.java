package com.veldanor.history;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Calls placed through the managed account's own SIP account. Without a managed session it
 * answers false and the call goes through the VoIP engine; the SIP path (SipCall, RtpAudio) is
 * not joined yet, so for now every call goes through the engine.
 */
public final class ManagedCall {
  private ManagedCall() {}
  public static boolean open(String number, String name, BaseActivity activity) {
    return false;
  }
}
