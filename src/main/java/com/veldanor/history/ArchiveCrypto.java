package com.veldanor.history;

import java.security.MessageDigest;

/** SHA-256 hashes of the archive's names, written as lower-case hex. */
final class ArchiveCrypto {
  private ArchiveCrypto() {}
  static byte[] hash(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
  static String hex(byte[] data) { return SipCall.hex(data); }
}
