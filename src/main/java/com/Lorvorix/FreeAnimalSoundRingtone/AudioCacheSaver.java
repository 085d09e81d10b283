/*
 * Writes a registered cache map to an app-private file on the IntentService worker thread, running
 * as a foreground service meanwhile, and reports the outcome by local broadcast. It also holds
 * helpers the other cache services share: PREFIX for extras and actions, entering the foreground,
 * and answer.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the app file of that name, answering SAVED or
 * ERROR to {@link AudioCacheService}.
 */
public class AudioCacheSaver extends IntentService {

    static final String PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted on every start command, before the request is
        // queued.
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        try {
            if (map == null) {
                // A name with no registered map is reported the same way as a write failure.
                throw new IOException("No cache registered as " + filename);
            }
            map.write(getFileStreamPath(filename));
            answer(this, "AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            answer(this, "AudioCacheSaver.broadcast.ERROR", intent);
        }
    }

    /**
     * A service started with startForegroundService must enter the foreground at once.
     */
    static void enterForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Broadcasts action with the extras of the request, where the receivers of
     * {@link AudioCacheService} read them.
     */
    static void answer(Context context, String action, Intent request) {
        // putExtras copies every extra of the request, so FILENAME and any other key the caller
        // set come back with the answer. The action is PREFIX followed by the given suffix.
        Intent answer = new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }
}
