/*
 * Opens the board through Soundboards and closes it after each test. One test checks the title and
 * that a tapped row plays; the other feeds metadata through Robolectric shadows and reads the
 * track-info dialog after its background task finishes.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Soundboard256Test {
    private Audioplayer_1616208256_a0d66a37b1 activity;

    @Before
    public void open() throws Exception {
        activity = Soundboards.open(Audioplayer_1616208256_a0d66a37b1.class).get();
    }

    @After
    public void close() {
        Soundboards.close();
    }

    @Test
    public void opensWithItsSoundsAndPlaysATappedRow() throws Exception {
        assertEquals("Farm Animals", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        TextView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title);
        assertEquals("Duck", row.getText().toString());
        row.performClick();
        Soundboards.runServices();
        AudioService service = (AudioService) Soundboards.service(SoundboardService.class);
        assertTrue(service.isPlaying());
        assertEquals("Duck", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so the artist registered
        // under that key is returned for any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Farmer Joe");
        // The activity matches on item id and group, so a RoboMenuItem with these values takes the
        // same branch as the long-press entry.
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Waits for the background lookup, then idles the looper so its posted result builds the
        // dialog.
        activity.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Sheep", title.getText().toString());
        assertEquals("Farmer Joe", artist.getText().toString());
        Bundle rotation = new Bundle();
        activity.onSaveInstanceState(rotation);
        // Once the lookup is done, saving state records no GettingTrackInfo entry.
        assertFalse(rotation.containsKey("GettingTrackInfo"));
    }
}
