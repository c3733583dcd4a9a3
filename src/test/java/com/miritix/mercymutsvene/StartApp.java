package com.miritix.mercymutsvene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): starts the app from its launcher under Robolectric, opens each album
 * screen as a tap on the launcher does, and writes what each screen shows under target/start/.
 * Robolectric is the host here; Host does the host's part (service binding, started services).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        write(out, "0-launcher", launcher);
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Host.runStartedServices();
            write(out, (i + 1) + "-" + screen.getSimpleName(), activity);
        }
    }

    /** Writes the visible texts of the window, and a PNG of it. */
    private static void write(File dir, String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("wrote " + new File(dir, name + ".txt") + " and .png:\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
