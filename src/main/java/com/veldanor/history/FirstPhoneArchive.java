package com.veldanor.history;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

/** The id of this phone for an archive user: stable for the install and the user. */
final class FirstPhoneArchive {
  private FirstPhoneArchive() {}
  static String device(Context c, String archiveUser) throws Exception {
    String phone = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    return ArchiveCrypto.hex(ArchiveCrypto.hash((phone + "|" + archiveUser).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
  }
}
