package com.veldanor.history;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * User-visible, explicitly consented contact backup for the iTel/cloud account.
 * Nothing is collected until the user taps the action, agrees to the disclosure
 * and grants the Android contacts permission. Phone contact changes never occur.
 */
public final class ContactsBackupActivity extends Activity {
    private static final int PERMISSION = 7719;
    private static final int SAVE = 7720;

    String account;
    TextView status;
    Button backup, download, delete, cancel;
    JSONObject snapshot;
    byte[] restoring;
    volatile boolean busy;
    volatile boolean cancelled;
    volatile boolean closed;
    Thread worker;

    static String localize(String english, String arabic) {
        // Arabic text only when the default language is exactly "ar". Every other language gets
        // English.
        return Locale.getDefault().getLanguage().equals("ar") ? arabic : english;
    }

    /**
     * Add one clearly-labelled entry to the unlocked host page. The backup
     * screen opens only when the user taps this entry.
     */
    public static void attach(final HistoryActivity host) {
        // The entry is added only to an unlocked host page.
        if (!host.unlocked) {
            return;
        }
        final ViewGroup content = host.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0
                || !(content.getChildAt(0) instanceof LinearLayout)) {
            return;
        }
        final LinearLayout page = (LinearLayout) content.getChildAt(0);
        // The tag prevents a second entry when attach runs again.
        if (page.findViewWithTag("itel-contacts-backup") != null) {
            return;
        }
        final Button entry = new Button(host);
        entry.setTag("itel-contacts-backup");
        entry.setText(localize("Contacts · backup / download",
                "جهات الاتصال · نسخ / تحميل"));
        entry.setTextColor(0xff132c40);
        entry.setAllCaps(false);
        entry.setOnClickListener(view -> host.startActivity(
                new Intent(host, ContactsBackupActivity.class)));
        // Index min(1, count) puts the entry after the first child, or first on an empty page.
        page.addView(entry, Math.min(1, page.getChildCount()));
    }

    /** True only while this object still belongs to the signed-in account. */
    boolean valid() {
        try {
            // A stale screen counts as invalid once the signed-in account differs from the one
            // read in onCreate, or once the activity is destroyed. A failing Ledger lookup also
            // counts as invalid.
            return !closed && account != null && account.equals(Ledger.account());
        } catch (Exception ignored) {
            return false;
        }
    }

    void check() throws IOException {
        // Throwing IOException lets every worker fold cancel, sign-out and destroy into its one
        // catch block.
        if (!valid() || cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Cancelled");
        }
    }

    JSONObject api(String action, JSONObject extra) throws Exception {
        check();
        // Keys in extra overwrite same-named keys of the base body.
        JSONObject body = ManagedClient.active() ? ManagedClient.clientBody()
                : OwnerRecordingApi.body(account);
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                body.put(key, extra.get(key));
            }
        }
        // 30000 ms timeout. check() runs again afterwards so a reply that arrives after sign-out
        // or cancel is discarded.
        JSONObject response = ManagedClient.request("contacts/" + action, body, 30000);
        check();
        return response;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Blocks screenshots and the recents thumbnail while the account name and backup status
        // are on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            account = Ledger.account();
        } catch (Exception ignored) {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 30, 28, 20);
        root.setBackgroundColor(0xffffffff);
        root.setFitsSystemWindows(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        TextView heading = new TextView(this);
        heading.setText(localize("Contacts backup", "نسخة جهات الاتصال"));
        heading.setTextSize(24);
        heading.setTextColor(0xff132c40);
        root.addView(heading);

        TextView note = new TextView(this);
        note.setText(localize(
                "Back up all contacts accessible on this phone to your signed-in iTel account. VCF preserves names, numbers and other saved contact details. Your originals stay on this phone. Each backup replaces the previous complete backup. Downloads are available only to this same account. Data charges may apply.",
                "انسخ كل جهات الاتصال المتاحة على الموبايل إلى حساب iTel المسجّل حاليًا. ملف VCF بيحتفظ بالأسماء والأرقام وباقي بيانات جهات الاتصال المحفوظة. الأصل بيفضل على الموبايل. كل نسخة جديدة تستبدل النسخة المكتملة السابقة. التنزيل متاح لنفس الحساب فقط. قد تُحسب تكلفة إنترنت."));
        note.setTextColor(0xff304c60);
        note.setPadding(0, 20, 0, 20);
        root.addView(note);

        status = new TextView(this);
        status.setTextColor(0xff132c40);
        root.addView(status);

        backup = button(root, localize("Back up all contacts", "نسخ كل جهات الاتصال"),
                this::confirm);
        download = button(root, localize("Download contacts (VCF)", "تحميل جهات الاتصال (VCF)"),
                this::restore);
        delete = button(root, localize("Delete cloud backup", "حذف النسخة من الهوست"), () ->
                new AlertDialog.Builder(this)
                        .setMessage(localize("Delete your saved backup? Phone contacts stay unchanged.",
                                "حذف النسخة المحفوظة؟ جهات اتصال الموبايل هتفضل زي ما هي."))
                        .setNegativeButton(localize("Cancel", "إلغاء"), null)
                        .setPositiveButton(localize("Delete", "حذف"), (d, w) -> remove()).show());
        cancel = button(root, localize("Cancel transfer", "إلغاء النقل"), () -> {
            // The worker stops only at its next check() call, so the cancel takes effect between
            // reads or requests.
            cancelled = true;
            show(localize("Cancelling…", "جارٍ الإلغاء…"));
        });
        cancel.setVisibility(View.GONE);
        button(root, localize("Back", "رجوع"), this::finish);
        refresh();
    }

    Button button(LinearLayout root, String label, Runnable action) {
        Button result = new Button(this);
        result.setAllCaps(false);
        result.setText(label);
        result.setTextColor(0xff132c40);
        result.setOnClickListener(view -> {
            // While a transfer runs, only the cancel button still reacts.
            if (!busy || result == cancel) {
                action.run();
            }
        });
        root.addView(result);
        return result;
    }

    void show(String text) {
        runOnUiThread(() -> {
            if (valid()) {
                status.setText(text);
            }
        });
    }

    void state(boolean working) {
        // busy is set at once on the calling thread. Only the widget changes are posted to the UI
        // thread.
        busy = working;
        runOnUiThread(() -> {
            if (valid()) {
                backup.setEnabled(!working);
                // Download and delete stay disabled until a status call has returned a snapshot.
                download.setEnabled(!working && snapshot != null);
                delete.setEnabled(!working && snapshot != null);
                cancel.setVisibility(working ? View.VISIBLE : View.GONE);
            }
        });
    }

    void run(Runnable task) {
        // At most one worker runs at a time. A second request while busy is dropped, not queued.
        if (busy) {
            return;
        }
        // Clears an earlier cancel so it cannot abort the new task.
        cancelled = false;
        state(true);
        worker = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Runs on every exit path, including cancel, so the buttons always come back.
                state(false);
            }
        }, "itel-contacts-visible-transfer");
        worker.start();
    }

    void refresh() {
        run(() -> {
            try {
                JSONObject status = api("status", null);
                snapshot = status.optJSONObject("snapshot");
                show(snapshot == null
                        ? localize("No saved backup yet.", "لسه مفيش نسخة محفوظة.")
                        : snapshot.optInt("count") + localize(" contacts saved", " جهة اتصال محفوظة"));
            } catch (Exception ignored) {
                show(localize("Could not load. Check sign-in and connection.",
                        "تعذر التحميل. راجع تسجيل الدخول والإنترنت."));
            }
        });
    }

    void confirm() {
        new AlertDialog.Builder(this)
                .setTitle(localize("Back up all contacts?", "نسخ كل جهات الاتصال؟"))
                .setMessage(localize("Upload all accessible contacts to your current iTel account: ",
                        "رفع كل جهات الاتصال المتاحة إلى حساب iTel الحالي: ") + account)
                .setNegativeButton(localize("Not now", "ليس الآن"), null)
                .setPositiveButton(localize("Agree & back up", "موافق، ابدأ النسخ"), (d, w) -> {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION);
                    } else {
                        collect();
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == PERMISSION) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                collect();
            } else {
                show(localize("Contacts permission was not granted. Nothing was uploaded.",
                        "لم يتم السماح بجهات الاتصال. لم تُرفع أي بيانات."));
            }
        }
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte item : value) {
            // Locale.ROOT keeps ASCII digits under an Arabic locale, and & 0xff avoids sign
            // extension. For example, byte -1 gives "ff".
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    void collect() {
        run(() -> {
            try {
                ByteArrayOutputStream vcards = new ByteArrayOutputStream();
                int count = 0;
                byte[] buffer = new byte[8192];
                show(localize("Reading contacts…", "جارٍ قراءة جهات الاتصال…"));
                try (Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                        null, null, ContactsContract.Contacts._ID + " ASC")) {
                    if (contacts == null) {
                        throw new IOException("Contacts unavailable");
                    }
                    while (contacts.moveToNext()) {
                        check();
                        String key = contacts.getString(0);
                        // A contact without a lookup key aborts the whole backup rather than
                        // uploading a partial set.
                        if (key == null) {
                            throw new IOException("Missing contact key");
                        }
                        Uri link = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
                        try (InputStream in = getContentResolver().openInputStream(link)) {
                            if (in == null) {
                                throw new IOException("Contact unavailable");
                            }
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                check();
                                // 25 MB cap on the whole backup
                                if (vcards.size() + read > 26214400) {
                                    throw new IOException("Backup exceeds 25 MB");
                                }
                                vcards.write(buffer, 0, read);
                            }
                        }
                        // CRLF after each vCard separates entries, and it counts toward count but
                        // not toward the size check.
                        vcards.write('\r');
                        vcards.write('\n');
                        count++;
                        // More than 100000 contacts aborts the backup, and nothing is uploaded.
                        if (count > 100000) {
                            throw new IOException("Too many contacts");
                        }
                    }
                }
                // No begin call is made on an empty read, so the server keeps the previous
                // snapshot.
                if (count == 0) {
                    show(localize("No accessible contacts found. Your previous backup is unchanged.",
                            "لا توجد جهات اتصال متاحة. النسخة السابقة لم تتغير."));
                    return;
                }
                byte[] data = vcards.toByteArray();
                // Lower-case hex, 64 characters, compared later by restore().
                String digest = hex(MessageDigest.getInstance("SHA-256").digest(data));
                JSONObject begin = api("begin", new JSONObject()
                        .put("bytes", data.length).put("count", count)
                        .put("sha256", digest).put("consentVersion", 1));
                String id = begin.getString("id");
                int chunk = begin.getInt("chunkBytes");
                // 98304 bytes is 96 KiB, which encodes to exactly 131072 Base64 characters with
                // NO_WRAP.
                if (chunk <= 0 || chunk > 98304) {
                    throw new IOException("Invalid chunk size");
                }
                int offset = 0;
                while (offset < data.length) {
                    check();
                    int length = Math.min(chunk, data.length - offset);
                    String encoded = Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
                    JSONObject response = api("chunk", new JSONObject()
                            .put("id", id).put("offset", offset).put("data", encoded));
                    offset += length;
                    // The server must acknowledge exactly the new offset. Any mismatch aborts
                    // before the next chunk is sent.
                    if (response.getInt("next") != offset) {
                        throw new IOException("Invalid offset");
                    }
                    show(localize("Uploading contacts: ", "جارٍ رفع جهات الاتصال: ")
                            + (offset * 100L / data.length) + "%");
                }
                // Only after commit does the upload replace the stored backup. The status call
                // then refreshes snapshot for download and delete.
                api("commit", new JSONObject().put("id", id));
                snapshot = api("status", null).optJSONObject("snapshot");
                show(count + localize(" contacts backed up. Download from HOST on this account.",
                        " جهة اتصال تم نسخها. تقدر تنزّلها من الهوست بنفس الحساب."));
            } catch (Exception ignored) {
                // Cancel and failure share this catch, and the cancelled flag chooses the message.
                show(cancelled
                        ? localize("Cancelled. The last complete backup remains available.",
                                "تم الإلغاء. آخر نسخة مكتملة تظل متاحة.")
                        : localize("Backup did not complete. Check internet, permission and the 25 MB limit. The previous backup is unchanged.",
                                "النسخ لم يكتمل. راجع الإنترنت والإذن وحد الحجم 25 ميجابايت. النسخة السابقة لم تتغير."));
            }
        });
    }

    void restore() {
        if (snapshot == null) {
            return;
        }
        // Captures the snapshot so a later refresh cannot swap the record mid-download.
        JSONObject record = snapshot;
        run(() -> {
            try {
                int size = record.getInt("size");
                // Same 25 MB cap as the upload, and an empty backup is rejected.
                if (size < 1 || size > 26214400) {
                    throw new IOException();
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int offset = 0;
                while (offset < size) {
                    JSONObject response = api("read", new JSONObject()
                            .put("id", record.getString("id")).put("offset", offset));
                    byte[] chunk = Base64.decode(response.getString("data"), Base64.DEFAULT);
                    // A zero-length chunk would loop forever. An overlong chunk or a mismatched
                    // next offset aborts.
                    if (chunk.length == 0 || chunk.length + offset > size
                            || response.getInt("next") != offset + chunk.length) {
                        throw new IOException();
                    }
                    out.write(chunk);
                    offset += chunk.length;
                }
                byte[] data = out.toByteArray();
                // The download is offered for saving only if its hash matches the one stored with
                // the snapshot.
                if (!hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(record.getString("sha"))) {
                    throw new IOException();
                }
                // Held until the document picker returns. The picker must be started from the UI
                // thread.
                restoring = data;
                runOnUiThread(() -> {
                    if (valid()) {
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/x-vcard")
                                .putExtra(Intent.EXTRA_TITLE, "iTel-contacts.vcf"), SAVE);
                    }
                });
            } catch (Exception ignored) {
                restoring = null;
                show(localize("Download failed. Retry.", "تعذر التنزيل. حاول تاني."));
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request != SAVE) {
            return;
        }
        // Any cancelled or empty pick drops the held bytes.
        if (result != RESULT_OK || intent == null || intent.getData() == null || restoring == null) {
            restoring = null;
            return;
        }
        // The bytes are taken and the field is cleared, so one download is written at most once.
        byte[] content = restoring;
        restoring = null;
        Uri destination = intent.getData();
        run(() -> {
            try {
                check();
                // "wt" truncates an existing file so no old tail remains after shorter content.
                try (OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
                    if (out == null) {
                        throw new IOException();
                    }
                    out.write(content);
                }
                show(localize("Contacts file saved.", "تم حفظ ملف جهات الاتصال."));
            } catch (Exception ignored) {
                show(localize("Could not save file.", "تعذر حفظ الملف."));
            }
        });
    }

    void remove() {
        if (snapshot == null) {
            return;
        }
        run(() -> {
            try {
                api("delete", new JSONObject().put("id", snapshot.getString("id")));
                snapshot = null;
                show(localize("Cloud backup deleted. Phone contacts were not changed.",
                        "تم حذف نسخة الهوست. جهات اتصال الموبايل لم تتغير."));
            } catch (Exception ignored) {
                show(localize("Could not delete. Retry.", "تعذر الحذف. حاول تاني."));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Setting closed makes valid() false, so posted UI updates are skipped and running workers
        // fail their next check().
        closed = true;
        cancelled = true;
        restoring = null;
        if (worker != null) {
            worker.interrupt();
        }
        super.onDestroy();
    }
}
