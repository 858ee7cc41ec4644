package com.veldanor.history;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one Chrome history export read from a plain JSON file or a Takeout ZIP, and turns it into
 * url, title and time rows.
 */
final class BrowserHistoryData {
    /**
     * Caps both the bytes read from one stream and the size of the JSON that refresh writes back.
     */
    static final int LIMIT = 16 * 1024 * 1024;

    /**
     * The size check runs before each write, so the buffer never holds more than LIMIT bytes.
     */
    static byte[] read(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = stream.read(chunk)) != -1) {
            if (output.size() + count > LIMIT) throw new IOException("History file exceeds 16 MB. Export only Chrome history.");
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }

    static JSONArray importFile(InputStream input) throws Exception {
        // Four bytes of pushback let the signature be peeked and returned, so the JSON parser
        // still sees the whole input.
        PushbackInputStream stream = new PushbackInputStream(input, 4);
        byte[] signature = new byte[4];
        int length = stream.read(signature);
        if (length > 0) stream.unread(signature, 0, length);
        // 80 and 75 are the ASCII bytes that open every ZIP file; a single read may return fewer
        // than four bytes, but two are enough.
        if (length >= 2 && signature[0] == 80 && signature[1] == 75) {
            ZipInputStream zip = new ZipInputStream(stream);
            ZipEntry entry;
            int entries = 0;
            long inspected = 0;
            byte[] chunk = new byte[8192];
            // The first matching entry wins. Other entries are drained so their uncompressed bytes
            // count toward the 64 MiB total.
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > 10000) throw new IOException("Too many ZIP entries. Export only Chrome history.");
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (!entry.isDirectory() && (name.endsWith("browserhistory.json")
                    || name.endsWith("browser history.json") || name.endsWith("history.json"))) {
                    // The chosen entry goes through read(), so its own 16 MiB cap applies instead
                    // of the ZIP total.
                    return parse(new String(read(zip), "UTF-8"));
                }
                int count;
                while ((count = zip.read(chunk)) != -1) {
                    inspected += count;
                    if (inspected > 64L * 1024 * 1024) throw new IOException("ZIP is too large. Export only Chrome history.");
                }
            }
            throw new IOException("Chrome BrowserHistory.json was not found in this ZIP.");
        }
        return parse(new String(read(stream), "UTF-8"));
    }

    static JSONArray parse(String text) throws Exception {
        // Accepts either a bare array or an object holding it under "Browser History".
        Object parsed = new JSONTokener(text).nextValue();
        JSONArray source = parsed instanceof JSONArray ? (JSONArray) parsed
            : parsed instanceof JSONObject ? ((JSONObject) parsed).optJSONArray("Browser History") : null;
        if (source == null) throw new IOException("Choose Chrome BrowserHistory.json or its Takeout ZIP.");
        // Counts raw entries before filtering, so skipped rows still count toward the limit.
        if (source.length() > 30000) {
            throw new IOException("Maximum 30,000 visits per import. Existing history was kept.");
        }
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) continue;
            String link = row.optString("url");
            if (!link.startsWith("https://") && !link.startsWith("http://")) continue;
            long micro = row.optLong("time_usec", 0L);
            // Microseconds become milliseconds, e.g. 1700000000123456 becomes 1700000000123;
            // missing or sub-millisecond values give 0 and are skipped.
            long time = micro / 1000L;
            if (time <= 0L) continue;
            String title = row.optString("title", link);
            // One oversized record fails the whole import instead of being dropped.
            if (link.length() > 16384 || title.length() > 16384) {
                throw new IOException("History contains an oversized record.");
            }
            rows.add(new JSONObject().put("url", link).put("title", title).put("time", time));
        }
        if (rows.isEmpty()) throw new IOException("No supported Chrome visits found. Existing history was kept.");
        // Newest first; the stable sort keeps source order for equal times.
        Collections.sort(rows, (left, right) -> Long.compare(right.optLong("time"), left.optLong("time")));
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) result.put(row);
        return result;
    }
}
