/*
 * Resolves this app's own launcher activities from the manifest and opens each in turn while the
 * HttpServer from Soundboards.serve() runs. It then prints the title and every adapter row of each
 * screen and stops that server after the last one.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README), not a test: opens every launcher activity of the manifest and
 * prints what each screen shows, its title and its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage keeps other installed apps' launcher activities out of the query, so only
        // this manifest's screens are opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        HttpServer server = Soundboards.serve();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity screen = Soundboards.open(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).get();
            System.out.println(screen.getTitle());
            // Every launcher screen needs a RecyclerView with id recycler whose adapter, if set,
            // is a PlaylistAdapter; otherwise this line throws, while a null adapter just prints
            // the title alone.
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                System.out.println("    " + rows.getItem(i).title);
            }
        }
        Soundboards.stop(server);
    }
}
