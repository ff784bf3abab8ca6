/*
 * A main method that runs one Robolectric test class through JUnitCore, passing the screen choice
 * in a system property because the runner creates the test instance itself. Screen.show does the
 * work: it prepares the server and the device, builds the chosen activity from a launcher intent,
 * waits for list rows, then dumps the visible texts and a PNG of the window. Failures are printed
 * with their traces and turn into exit code 1.
 */
package com.cymelia.fantasyfont;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.fantasyfont.fonts.activity.LocalViewActivity;
import com.cymelia.fantasyfont.fonts.activity.OnlineViewActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: runs the app in Robolectric as a device would (the host's part only). It
 * starts the font server stand-in, sets up the device, lets Robolectric create MagicFontApp from
 * the manifest, opens the launcher screen (LocalViewActivity with the argument "local"), runs the
 * main looper until the list shows, prints the texts on the screen and writes target/screen.png.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // An empty property when no argument is given, which selects OnlineViewActivity below.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // 0 only if every test passed, so scripts can check the exit status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            TestHost.server();
            TestHost.device();
            // Any value other than "local", including none, opens OnlineViewActivity.
            Class<? extends Activity> screen = "local".equals(System.getProperty("start.screen"))
                    ? LocalViewActivity.class : OnlineViewActivity.class;
            // ACTION_MAIN with the launcher category, like the intent a home screen sends.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            // Up to 30 s for at least one list row; until then the list may not exist yet.
            TestHost.idleUntil(() -> {
                RecyclerView list = activity.findViewById(R.id.fonts_show_container);
                return list != null && list.getChildCount() > 0;
            }, 30000);
            // Idles once more with no wait, so queued main-thread work runs before the texts are
            // read.
            TestHost.idleUntil(() -> true, 0);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + screen.getSimpleName());
            printTexts(root);
            // Sized from the laid-out decor view; a width or height of 0 would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative to the working directory; the target folder must already exist or opening
            // the stream fails.
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // Any view not VISIBLE is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Texts print depth-first, parents before children; empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
