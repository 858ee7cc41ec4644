package com.veldanor.history;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

final class ContactNames {
    /**
     * Never returns null: gives the first contact's display name for raw, else fallback or "".
     */
    static String resolve(Context context, String raw, String fallback) {
        // Without the contacts permission the query is skipped rather than allowed to fail.
        if (raw == null || raw.isEmpty()
            || context.checkSelfPermission("android.permission.READ_CONTACTS")
                != PackageManager.PERMISSION_GRANTED) return fallback == null ? "" : fallback;
        try (Cursor cursor = context.getContentResolver().query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(raw)),
            new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // An empty display name falls through to the fallback.
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (RuntimeException ignored) {
            // A failed contact lookup falls back to the given name.
        }
        return fallback == null ? "" : fallback;
    }
}
