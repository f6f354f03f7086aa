package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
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
        assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
    }

    @Test
    public void theGlideModuleNamedInTheManifestAsksForArgb8888() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
        GlideBuilder builder = new GlideBuilder();
        int modules = 0;
        for (String key : info.metaData.keySet()) {
            if ("GlideModule".equals(info.metaData.getString(key))) {
                ((com.bumptech.glide.d.a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
                modules++;
            }
        }
        assertEquals(1, modules);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
