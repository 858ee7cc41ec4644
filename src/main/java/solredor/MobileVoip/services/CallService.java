/*
 * A bound service that hands its binders the service object itself; activities bind it with
 * BIND_AUTO_CREATE, so it is created on the first bind.
 */
package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The foreground service that keeps the app running during a call; the call hub puts the
 * ongoing-call notification on it and takes it away when the call ends. The activities bind it.
 */
public class CallService extends Service
{
    /** The binder of this service, which hands out the service itself. */
    public class LocalBinder extends Binder
    {
        public CallService getService()
        {
            return CallService.this;
        }
    }

    /**
     * One binder instance serves every bind.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
