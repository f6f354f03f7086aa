/*
 * Two Robolectric checks: DetachingRecyclerView drops its adapter and its rows once it is taken
 * out of the window, and the single Glide module declared in the manifest sets the builder's
 * decode format to ARGB_8888.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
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

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() drives the activity to the resumed state, so the list is attached and laid out
        // once it is set as content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }
            public int getItemCount() {
                return 3;
            }
        });
        // There are three rows, one for each item of getItemCount.
        assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
    }

    @Test
    public void theGlideModuleNamedInTheManifestAsksForArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        // The modules come from the manifest's metadata, and exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The private decodeFormat field is read through reflection to see what applyOptions set.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
