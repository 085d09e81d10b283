/*
 * Checks small pieces that rest on support and Glide libraries, each in a plain activity. The
 * tests cover a list that drops its adapter when detached, a grid that re-picks its span count
 * from the laid-out width, a checkbox preference whose bound title may wrap, and the Glide module
 * found through the manifest.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Three blank views with nothing bound, just enough for the list to hold an adapter.
     */
    static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    @Test
    public void detachedListLetsGoOfItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new EmptyAdapter());
        root.addView(list);

        // Removing the view detaches it from the window, and after that the adapter must be null.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void gridWiderThanTheScreenTakesTheAdaptedSpanCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        // Starts with three columns; the span count is re-picked once the list is laid out.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // Upright the screen is 360 px wide, so a column would be 120 px; 640 / 5 = 128 is the closest.
        assertEquals(640, list.getWidth());
        assertEquals(5, grid.getSpanCount());

        // Attached again, it adapts from the three columns it was given, not from the five.
        activity.setContentView(new FrameLayout(activity));
        // Attaching again re-runs the adaptation, which must start from the given three columns.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void boundPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout item = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        // Stands in for a preference layout: the title is found by android.R.id.title, and single
        // line sets its max lines to 1.
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        // More than one line proves binding changed the single-line title set above.
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
        // ManifestParser reads the Glide modules declared in the manifest's meta-data; exactly one
        // is expected, a GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);

        // decodeFormat is private in GlideBuilder, so it is read through reflection after
        // applyOptions.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
