/*
 * Builds a list of verification ids: a new random UUID on every call, then a stable name-based
 * UUID from ANDROID_ID when the platform returns one.
 */
package telephony;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Ids by which the server recognises this installation when it verifies the SIM number: first
 * a new random id, then one derived from the device.
 */
public class VerificationIdGenerator
{
    private final Context context;

    public VerificationIdGenerator(Context context)
    {
        this.context = context;
    }

    public ArrayList generate()
    {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(UUID.randomUUID().toString());
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null)
        {
            // nameUUIDFromBytes hashes the UTF-8 bytes, so the same ANDROID_ID always gives the
            // same id.
            ids.add(UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString());
        }
        return ids;
    }
}
