/*
 * The start command (README): starts the screen named by -Dscreen as the launcher does, through
 * the manifest's launcher entry for it, prints the texts it shows and writes target/<screen>.png.
 * Its name is outside surefire's default includes, so only -Dtest=Start runs it.
 */
package com.mivorio.dev872461.app1001551;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Website758500");
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = null;
        StringBuilder entries = new StringBuilder();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            entries.append(' ').append(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith("." + screen)) {
                entry = name;
            }
        }
        if (entry == null) {
            fail("No launcher entry " + screen + "; the launcher lists:" + entries);
        }
        Class<? extends Activity> screenClass;
        try {
            screenClass = Class.forName(entry).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(screen + " is in the manifest but not yet in the build", e);
        }
        Intent launch = new Intent(main).setClassName(app, entry)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Services the screen binds are created and handed over for real, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        Activity activity = Robolectric.buildActivity(screenClass, launch).setup().visible().get();
        runStartedServices(app);

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen " + screen + " (" + entry + "):");
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Runs the IntentServices the screen starts, as Android would, until they have done their
     * background work and what they broadcast has been handled. (Bound services are Robolectric's
     * real ones; their bind intents, which it also lists as started, are passed over.)
     */
    private static void runStartedServices(Context app) throws Exception {
        List<IntentService> started = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        for (int startId = 1; ; ) {
            boolean busy = started.stream().anyMatch(s -> !shadowOf(s).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf((Application) app).getNextStartedService();
            if (intent != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    started.add(Robolectric.buildService(type.asSubclass(IntentService.class), intent)
                            .create().startCommand(0, startId++).get());
                }
            } else if (!busy || System.currentTimeMillis() > end) {
                return;
            } else {
                Thread.sleep(5);
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // The WebView draws nothing under Robolectric; an asset page's text is printed instead.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  [page " + url + "]");
            String assets = "file:///android_asset/";
            if (url != null && url.startsWith(assets)) {
                try (InputStream in = view.getContext().getAssets().open(url.substring(assets.length()))) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    for (String line : html.replaceAll("(?s)<head>.*</head>|<[^>]*>", "").split("\n")) {
                        if (!line.trim().isEmpty()) {
                            System.out.println("    " + line.trim());
                        }
                    }
                } catch (IOException e) {
                    System.out.println("    (unreadable: " + e + ")");
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
