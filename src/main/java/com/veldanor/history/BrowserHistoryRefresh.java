package com.veldanor.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

final class BrowserHistoryRefresh {
    /**
     * Synchronized so concurrent refreshes never share the same temporary file.
     */
    static synchronized String refresh(Context context, String username) throws Exception {
        if (!username.equals(BrowserHistoryActivity.owner())) throw new IOException("Account changed");
        // The saved file name comes from a hash of the username, so each account has its own copy.
        File file = new File(context.getFilesDir(), "browser-"
            + ArchiveCrypto.hex(ArchiveCrypto.hash(username.getBytes("UTF-8"))) + ".json");
        SharedPreferences sources = context.getSharedPreferences("browser_sources", Context.MODE_PRIVATE);
        // The linked source URI is stored under the saved file's name; null means no source is
        // linked.
        String source = sources.getString(file.getName(), null);
        if (source == null) {
            return file.exists() ? "Browser: saved copy kept. Import once again to link its source file."
                : "Browser: no imported file yet. Import Takeout once in HOST.";
        }
        JSONArray visits;
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(source))) {
            if (input == null) throw new IOException("Source file unavailable; import it again in HOST");
            visits = BrowserHistoryData.importFile(input);
        } catch (SecurityException error) {
            throw new IOException("File access expired; import it again in HOST");
        }
        // Checked again because the import can be slow and the account may change meanwhile.
        if (!username.equals(BrowserHistoryActivity.owner())) throw new IOException("Account changed");
        byte[] output = visits.toString().getBytes("UTF-8");
        if (output.length > BrowserHistoryData.LIMIT) throw new IOException("Imported history exceeds 16 MB");
        // Bytes are synced to a side file before renaming, so the saved copy is never left half
        // written; finally removes the side file if the rename fails.
        File temporary = new File(file.getPath() + ".refresh");
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(output);
                stream.getFD().sync();
            }
            if (!temporary.renameTo(file)) throw new IOException("Cannot save imported history");
        } finally {
            temporary.delete();
        }
        return "Browser: updated " + visits.length() + " visits from the linked Takeout file";
    }
}
