/*
 * Opens each of six soundboard screens in turn while one loopback server runs. For each screen it
 * checks the title, taps the second row and checks that the bound player plays that row's title.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The six soundboards that are a full screen under another name: each opens with its own title and
 * plays a tapped row.
 */
@RunWith(RobolectricTestRunner.class)
public class SixSoundboardsTest {

    @Test
    public void eachOpensWithItsTitleAndPlaysATappedRow() throws Exception {
        Class<?>[] screens = {AudioplayerActivity.class, Audioplayer_1616208127_8dbb376053.class,
                Audioplayer_1616208143_43e71ed87d.class, Audioplayer_1616208174_571f343de6.class,
                Audioplayer_1616208197_2649a35f8a.class, Audioplayer_1616208245_34552869ea.class};
        HttpServer server = Soundboards.serve();
        for (int i = 0; i < screens.length; i++) {
            Activity activity = Soundboards.open(screens[i].asSubclass(Activity.class)).get();
            // The first screen is titled "Animal Sounds", and screen i adds i + 1, so index 2 must
            // read "Animal Sounds 3".
            assertEquals("Animal Sounds" + (i == 0 ? "" : " " + (i + 1)), activity.getTitle().toString());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Adapter position 1 is the second row.
            TextView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title);
            row.performClick();
            Soundboards.runServices();
            // open clears the service map each time, so this is the player bound to the screen
            // that was just opened.
            AudioService service = (AudioService) Soundboards.service(SoundboardService.class);
            assertTrue(service.isPlaying());
            assertEquals(row.getText().toString(), service.getCurrentItem().title);
        }
        // The screens stay open until this point, and close destroys all six along with their
        // services.
        Soundboards.close();
        Soundboards.stop(server);
    }
}
