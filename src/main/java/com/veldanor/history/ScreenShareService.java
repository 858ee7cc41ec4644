/*
 * Runs a foreground service that, once the user grants screen-capture consent, mirrors the screen
 * into a virtual display backed by an ImageReader, turns frames into JPEGs and uploads them to a
 * remote session. onStartCommand shows the notification, starts the watchdog and resend loops on
 * the main thread and asks the server for a session on the single network thread; projection
 * begins only after that reply. Frames arrive on a dedicated capture thread, are throttled to
 * about one per second, cached in latestFrame and passed to sendFrame, which allows one upload at
 * a time. Teardown runs through finishSharing and onDestroy, which set stopping and release the
 * projection under the resources lock.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ScreenShareService extends Service {
    static volatile boolean active;
    static volatile String status="Screen sharing is stopped.";
    private static final String CHANNEL="itel_screen_share", STOP="itel.screen.STOP";
    /**
     * NOTIFICATION is both the foreground notification id and the request code of both
     * PendingIntents; WIDTH and HEIGHT are the bounds that fit scales the capture into.
     */
    private static final int NOTIFICATION=0x3df,WIDTH=1280,HEIGHT=720;
    private static final long FRAME_INTERVAL_MS=1_000L;

    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService network=Executors.newSingleThreadExecutor();
    /**
     * True from the moment sendFrame claims it with compareAndSet until the upload's finally
     * block, so at most one frame upload is queued or running.
     */
    private final AtomicBoolean sending=new AtomicBoolean();
    /**
     * Guards projection, display, reader and the size fields, which the main thread
     * (beginProjection, release) and the capture thread (frame, resize callback) both touch.
     */
    private final Object resources=new Object();
    private String account;
    private volatile String sessionId,publishToken;
    /**
     * lastSend throttles upload attempts; uploaded is the time of the last accepted upload, which
     * the watchdog compares against its 20 second limit.
     */
    private volatile long lastSend,uploaded;
    private long started,attempted;
    private volatile boolean stopping;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread captureThread;
    private Handler capture;
    /**
     * Last encoded JPEG, resent every second by repeatFrame so an upload is attempted even when no
     * new image arrives; cleared on stop.
     */
    private volatile byte[] latestFrame;
    /**
     * Copy of the last authentication body, kept so endRemote can end the session without calling
     * authentication, which throws once the account has changed.
     */
    private volatile JSONObject authInUse;
    private int width,height,density;

    /**
     * Runs on the main thread and reschedules itself until stopping is set; sendFrame's own
     * one-second throttle and the sending flag drop a resend that comes too soon after a captured
     * upload.
     */
    private final Runnable repeatFrame = new Runnable(){@Override public void run(){
        if(stopping)return;
        byte[] frame=latestFrame;
        if(frame!=null)sendFrame(frame);
        main.postDelayed(this,FRAME_INTERVAL_MS);
    }};

    /**
     * Registered on the capture handler; onStop covers the projection being ended from outside
     * this service.
     */
    private final MediaProjection.Callback callback=new MediaProjection.Callback(){
        @Override public void onStop(){finishSharing("Screen sharing is stopped.");}
        @Override public void onCapturedContentResize(int resizedWidth,int resizedHeight){
            synchronized(resources){
                if(stopping||display==null||resizedWidth<=0||resizedHeight<=0)return;
                // A rotation from 2560x1440 to 1440x2560 gives 720x1280 here, so the reader is
                // rebuilt; an unchanged fitted size returns without touching anything.
                int[]size=fit(resizedWidth,resizedHeight);
                if(width==size[0]&&height==size[1])return;
                try{
                    // The surface is detached before the old reader closes so the display never
                    // draws into a closed surface; frame drops late images from the old reader
                    // because it is no longer the current reader.
                    display.setSurface(null);
                    if(reader!=null)reader.close();
                    width=size[0];height=size[1];reader=newReader();
                    display.resize(width,height,density);display.setSurface(reader.getSurface());
                }catch(Exception ignored){finishSharing("Screen sharing could not start. Try again.");}
            }
        }
    };

    /**
     * Watchdog run once a second on the main thread: sharing ends when the account no longer
     * matches Ledger.account(), the keyguard is locked, the session passes 45 minutes, or no
     * upload has succeeded for 20 seconds.
     */
    private final Runnable check=new Runnable(){@Override public void run(){
        if(stopping)return;
        try{
            KeyguardManager keyguard=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            boolean accountStillActive=account!=null&&account.equals(Ledger.account())&&
                    (keyguard==null||!keyguard.isKeyguardLocked());
            long now=SystemClock.elapsedRealtime();
            if(!accountStillActive){
                finishSharing("Screen sharing is stopped.");
                return;
            }
            // 45 minutes is 2,700,000 ms measured from the start command.
            if(now-started>45L*60_000L){
                finishSharing("Screen sharing is stopped. Start a new session to continue.");
                return;
            }
            // uploaded is seeded with the start time, so the server must accept a frame within 20
            // seconds of starting.
            if(now-uploaded>20_000L){
                finishSharing("Screen sharing disconnected. Start again when connected.");
                return;
            }
        }catch(Exception ignored){finishSharing("Screen sharing is stopped.");return;}
        main.postDelayed(this,1_000L);
    }};

    /**
     * Channels exist only from API 26; low importance with no sound or badge keeps the ongoing
     * notification quiet.
     */
    @Override public void onCreate(){
        super.onCreate();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=new NotificationChannel(CHANNEL,LanguageUi.t("Screen sharing"),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null,null);channel.setShowBadge(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * The Stop action sends STOP back to this service, and tapping the notification opens
     * ScreenShareActivity; both intents are immutable.
     */
    private Notification notification(){
        PendingIntent stop=PendingIntent.getService(this,NOTIFICATION,
                new Intent(this,ScreenShareService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open=PendingIntent.getActivity(this,NOTIFICATION,new Intent(this,ScreenShareActivity.class),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setContentTitle(LanguageUi.t("Screen sharing"))
                .setContentText(LanguageUi.t("Your screen is shared with the iTel owner dashboard."))
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,LanguageUi.t("Stop sharing"),stop).build();
    }

    @Override public int onStartCommand(final Intent intent,int flags,int startId){
        // A null intent, as on a system restart, cannot carry consent data, so it is handled like
        // Stop.
        if(intent==null||STOP.equals(intent.getAction())){
            finishSharing("Screen sharing is stopped.");
            return START_NOT_STICKY;
        }
        // A second start while sharing is ignored, and its consent data with it.
        if(active)return START_NOT_STICKY;
        final Intent consent=intent.getParcelableExtra("consentData");
        final int result=intent.getIntExtra("resultCode",Activity.RESULT_CANCELED);
        account=intent.getStringExtra("account");
        if(result!=Activity.RESULT_OK||consent==null||account==null){stopSelf();return START_NOT_STICKY;}
        try{
            // From Android Q the media projection foreground type must be given here before a
            // projection can be obtained.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(NOTIFICATION,notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(NOTIFICATION,notification());
        }catch(Exception broken){finishSharing("Screen sharing could not start. Try again.");return START_NOT_STICKY;}
        active=true;started=uploaded=SystemClock.elapsedRealtime();status="Connecting screen sharing…";
        // The capture thread must exist before beginProjection, since the projection callback,
        // reader listener and virtual display all use its handler.
        captureThread=new HandlerThread("iTelScreenFrames");captureThread.start();
        capture=new Handler(captureThread.getLooper());
        // repeatFrame sends nothing until sessionId is set and a first frame has been cached.
        main.post(check);main.post(repeatFrame);
        network.execute(new Runnable(){@Override public void run(){
            String error="Screen sharing could not start. Try again.";
            try{
                JSONObject started=ManagedClient.request("screen/start",authentication()
                        .put("consent",true).put("device",Build.MANUFACTURER+" "+Build.MODEL),10000);
                sessionId=started.getString("sessionId");publishToken=started.getString("publishToken");
                // If sharing was stopped while the request was pending, the new server session is
                // ended at once; authentication has already filled authInUse for endRemote.
                if(stopping){endRemote();return;}
                // Projection is created on the main thread, after the session exists, so frames
                // never arrive without a sessionId.
                main.post(new Runnable(){@Override public void run(){beginProjection(result,consent);}});
            }catch(ManagedClient.ApiError blocked){
                finishSharing(blocked.code==403?"Screen sharing is available only on the first phone for this account.":error);
            }catch(Exception ignored){finishSharing("Screen sharing could not start. Try again.");}
        }});
        return START_NOT_STICKY;
    }

    /**
     * Fails with IOException when the signed-in account has changed; the saved copy is made by a
     * JSON round trip so later puts of sessionId or jpeg on the returned object do not alter
     * authInUse.
     */
    private JSONObject authentication()throws Exception{
        if(account==null||!account.equals(Ledger.account()))throw new IOException("Account changed");
        JSONObject auth=ScreenShareAccess.authentication(this,account);
        authInUse=new JSONObject(auth.toString());
        return auth;
    }
    private JSONObject sessionBody()throws Exception{return authentication().put("sessionId",sessionId).put("publishToken",publishToken);}

    // Scales down (never up) so the frame fits within 1280x720 in its own orientation.
    private static int[]fit(int rawWidth,int rawHeight){
        // A 2560x1440 display gives min(1280/2560, 720/1440) = 0.5, so 1280x720; 800x600 gives
        // min(1, 1.6, 1.2) = 1 and stays unchanged.
        double scale=Math.min(1d,Math.min((rawWidth>rawHeight?WIDTH:HEIGHT)/(double)rawWidth,
                (rawWidth>rawHeight?HEIGHT:WIDTH)/(double)rawHeight));
        // Math.max keeps each side at least one pixel for very small inputs.
        return new int[]{Math.max(1,(int)(rawWidth*scale)),Math.max(1,(int)(rawHeight*scale))};
    }

    private void beginProjection(int result,Intent data){
        synchronized(resources){
            // finishSharing may have run between the server reply and this posted call, so nothing
            // is created once stopping is set.
            if(stopping)return;
            try{
                DisplayMetrics metrics=getResources().getDisplayMetrics();
                int rawWidth=metrics.widthPixels,rawHeight=metrics.heightPixels;
                // From Android R the maximum window bounds replace the DisplayMetrics size as the
                // raw capture size.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                    Rect bounds=((WindowManager)getSystemService(WINDOW_SERVICE)).getMaximumWindowMetrics().getBounds();
                    rawWidth=bounds.width();rawHeight=bounds.height();
                }
                int[]resized=fit(rawWidth,rawHeight);width=resized[0];height=resized[1];
                density=getResources().getConfiguration().densityDpi;
                MediaProjectionManager manager=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
                projection=manager.getMediaProjection(result,data);
                projection.registerCallback(callback,capture);
                reader=newReader();
                display=projection.createVirtualDisplay("iTel screen sharing",width,height,density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,reader.getSurface(),null,capture);
                status="Screen sharing is active.";
            }catch(Exception ignored){finishSharing("Screen sharing could not start. Try again.");}
        }
    }

    /**
     * Uses the current width and height, so callers set those first; two buffers with RGBA_8888
     * pixels, with images delivered on the capture thread.
     */
    private ImageReader newReader(){
        ImageReader r=ImageReader.newInstance(width,height,PixelFormat.RGBA_8888,2);
        r.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){@Override public void onImageAvailable(ImageReader source){frame(source);}},capture);
        return r;
    }

    /**
     * Runs on the capture thread and holds the resources lock while reading, so release or a
     * resize cannot close the reader mid-frame.
     */
    private void frame(ImageReader source){
        Image image=null;Bitmap raw=null,crop=null;
        try{
            byte[] frame;
            synchronized(resources){
                if(stopping||source!=reader)return;
                image=source.acquireLatestImage();
                if(image==null)return;
                long now=SystemClock.elapsedRealtime();
                // The image is acquired before the throttle check so the queue is drained and
                // finally closes it, keeping the two-buffer reader from filling while frames are
                // skipped.
                if(now-attempted<FRAME_INTERVAL_MS||sending.get())return;
                attempted=now;
                Image.Plane plane=image.getPlanes()[0];
                int pixelStride=plane.getPixelStride(),rowStride=plane.getRowStride();
                if(pixelStride!=4)throw new IOException("Unsupported screen pixels");
                // Rows may be padded: width 720 with rowStride 2944 gives rowWidth 736, and the
                // bitmap is built at that width and cropped back to 720.
                int rowWidth=rowStride/pixelStride;
                ByteBuffer buffer=plane.getBuffer();
                // copyPixelsFromBuffer needs rowStride*height bytes; when the last row's padding
                // is missing, the data is copied into a zero-filled buffer of full size.
                if(buffer.remaining()<rowStride*height){
                    ByteBuffer padded=ByteBuffer.allocate(rowStride*height);
                    padded.put(buffer);padded.rewind();buffer=padded;
                }
                raw=Bitmap.createBitmap(rowWidth,height,Bitmap.Config.ARGB_8888);
                raw.copyPixelsFromBuffer(buffer);
                crop=Bitmap.createBitmap(raw,0,0,width,height);
                ByteArrayOutputStream output=new ByteArrayOutputStream();
                crop.compress(Bitmap.CompressFormat.JPEG,55,output);
                // Quality 55 is tried first, then 30; a frame still over 327,680 bytes is dropped
                // through the catch, which only sets a reconnecting status.
                if(output.size()>320*1024){output.reset();crop.compress(Bitmap.CompressFormat.JPEG,30,output);}
                if(output.size()>320*1024)throw new IOException("Screen frame too large");
                frame=output.toByteArray();
                latestFrame=frame;
            }
            // Sent after leaving the lock, since sendFrame only enqueues work and has its own
            // gating.
            sendFrame(frame);
        }catch(Exception retry){status="Reconnecting screen sharing…";}
        finally{
            if(image!=null)image.close();
            // crop is recycled separately only when createBitmap returned a different object from
            // raw.
            if(crop!=null&&crop!=raw)crop.recycle();
            if(raw!=null)raw.recycle();
        }
    }

    /**
     * Called from both the capture and main threads; compareAndSet comes last so the flag is
     * claimed only when every other check has passed.
     */
    private void sendFrame(byte[]frame){
        long now=SystemClock.elapsedRealtime();
        if(stopping||sessionId==null||now-lastSend<FRAME_INTERVAL_MS||!sending.compareAndSet(false,true))return;
        lastSend=now;
        // execute throws once the executor is shut down, so the outer catch clears the flag.
        try{network.execute(new Runnable(){@Override public void run(){try{
            if(stopping)return;
            // sessionBody throws if the account changed, which leaves only a reconnecting status
            // and lets the watchdog end sharing.
            ManagedClient.request("screen/frame",sessionBody().put("jpeg",Base64.encodeToString(frame,Base64.NO_WRAP)),8000);
            uploaded=SystemClock.elapsedRealtime();if(!stopping)status="Screen sharing is active.";
        }catch(ManagedClient.ApiError ended){
            // 401, 403 and 410 end sharing; any other error only sets a reconnecting status, and
            // the 20 second watchdog ends sharing if failures continue.
            if(ended.code==401||ended.code==403||ended.code==410)finishSharing("Screen sharing is stopped.");
            else if(!stopping)status="Reconnecting screen sharing…";
        }catch(Exception ignored){if(!stopping)status="Reconnecting screen sharing…";
        }finally{sending.set(false);}}});}catch(Exception ignored){sending.set(false);}
    }

    /**
     * Safe to call from any thread because the work is posted to the main thread; the stopping
     * check makes later calls no-ops, so the first status wins, and stopSelf leads to onDestroy,
     * which ends the server session.
     */
    private void finishSharing(final String finalStatus){
        main.post(new Runnable(){@Override public void run(){if(stopping)return;
            status=finalStatus;stopping=true;active=false;main.removeCallbacks(check);main.removeCallbacks(repeatFrame);latestFrame=null;release();stopForeground(true);stopSelf();}});
    }
    /**
     * Each field is nulled after release, so repeated calls do nothing; the capture thread is quit
     * outside the lock.
     */
    private void release(){
        synchronized(resources){
            if(display!=null){display.release();display=null;}
            if(reader!=null){reader.close();reader=null;}
            if(projection!=null){projection.unregisterCallback(callback);projection.stop();projection=null;}
        }
        if(captureThread!=null){captureThread.quitSafely();captureThread=null;}
    }
    /**
     * Runs on the network thread with a fresh copy of authInUse, so the stop request works even
     * after the account has changed; failures are ignored.
     */
    private void endRemote(){try{if(sessionId!=null&&authInUse!=null)ManagedClient.request("screen/stop",
            new JSONObject(authInUse.toString()).put("sessionId",sessionId).put("publishToken",publishToken),5000);}catch(Exception ignored){}}
    @Override public void onDestroy(){
        boolean wasStopping=stopping;stopping=true;active=false;latestFrame=null;
        if(!wasStopping)status="Screen sharing is stopped.";
        // Removing all main-thread messages also drops a pending beginProjection post and the
        // watchdog and resend loops.
        main.removeCallbacksAndMessages(null);release();
        // endRemote is queued before shutdown, so it runs after any upload already queued;
        // shutdown still lets queued tasks finish.
        try{network.execute(new Runnable(){@Override public void run(){endRemote();}});}catch(Exception ignored){}
        network.shutdown();stopForeground(true);super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent){return null;}
    static void stop(Context context){context.stopService(new Intent(context,ScreenShareService.class));}
}
