package audio;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows the volume of the call's audio stream and tells its listener when it changes.
 */
public class AudioRouter
{
    /** Hears the volume of the stream the call uses. */
    public interface Listener
    {
        void onVolumeChanged(int audioStreamType, int audioStreamVolume);
    }

    private final Context context;
    private ContentObserver observer = null;

    public AudioRouter(Context context)
    {
        this.context = context;
    }

    /** Listens to the volume of the stream; the listener hears the volume at once. */
    public void attach(final int audioStreamType, final Listener listener)
    {
        detach();
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        observer = new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange)
            {
                listener.onVolumeChanged(audioStreamType, audio.getStreamVolume(audioStreamType));
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        listener.onVolumeChanged(audioStreamType, audio.getStreamVolume(audioStreamType));
    }

    public void detach()
    {
        if (observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
