/*
 * Robolectric tests for the online font list (OnlineViewActivity), run against the TestHost
 * server. They wait for rows to appear, then check four things: the order and the intent that
 * opens FontActivity, the no-network view and its refresh button, the empty-list text, and the
 * pull gesture on the list frame. Tests that need another server swap the fantasyfont.server
 * system property and set it back afterwards. They also delete jsonCache.txt first, so a cached
 * list can't answer in place of the server.
 */
package com.cymelia.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontListApi;
import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import fontserver.FontServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineViewActivityTest {
    @Before
    public void setUp() throws Exception {
        TestHost.server();
        TestHost.device();
    }

    @Test
    public void showsTheServersFontsWithTheirPreviewsAndOpensOne() throws Exception {
        final OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        // shown is cleared on every poll, so a font seen in an earlier poll is never counted
        // twice.
        final List<CloudFontFile> shown = new ArrayList<>();
        TestHost.idleUntil(() -> {
            shown.clear();
            RecyclerView list = activity.findViewById(R.id.fonts_show_container);
            // list != null covers polls that run before the view exists.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                FontItemHolder holder = (FontItemHolder) list.getChildAt(i).getTag();
                // Only rows whose preview sub-file is already on disk count. The wait therefore
                // ends when every font in TestHost.FONTS has its preview, not merely when the rows
                // exist.
                if (holder.font.getSubFile().exists()) {
                    shown.add(holder.font);
                }
            }
            return shown.size() == TestHost.FONTS.length;
        }, 20000);

        // Recommended first, then the server's order.
        assertEquals("DejaVu Sans", shown.get(0).getName());
        // getRecommend is a string, and "1" marks the recommended font that sorts first.
        assertEquals("1", shown.get(0).getRecommend());
        RecyclerView list = activity.findViewById(R.id.fonts_show_container);
        View first = list.getChildAt(0);
        assertEquals("DejaVu Sans", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // no_fonts_reference stays GONE while fonts are listed; the empty-list test expects the
        // reverse.
        assertEquals(View.GONE, activity.findViewById(R.id.no_fonts_reference).getVisibility());

        TestHost.tap(list, first);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DejaVuSans.ttf", ((CloudFontFile) opened.getSerializableExtra("tag")).getFileName());
        // Online fonts send local_type 1, and the default of 0 makes a missing extra fail. The
        // local list sends 0.
        assertEquals(1, opened.getIntExtra("local_type", 0));
    }

    @Test
    public void offlineShowsTheNoNetworkViewAndRefreshReloadsOnline() throws Exception {
        // No cached list, no network, and the server out of reach.
        new File(StorageUtil.getFontDirectory(new FontListApi().resolveLocale("current")), "jsonCache.txt").delete();
        // Wi-Fi is reported as disconnected.
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // The old URL is kept so it can be put back before the list is reloaded. Port 1 on
        // localhost stands for a server that can't be reached.
        String url = System.getProperty("fantasyfont.server");
        System.setProperty("fantasyfont.server", "https://localhost:1");
        final OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.no_network_view) != null
                && activity.findViewById(R.id.no_network_view).getVisibility() == View.VISIBLE, 10000);
        // While still offline, refresh only shows the no_network_massage toast.
        activity.findViewById(R.id.click_refresh).performClick();
        assertEquals(activity.getString(R.string.no_network_massage), TestHost.lastToast());

        // With network and server restored, the same refresh button loads the full list and hides
        // no_network_view.
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        System.setProperty("fantasyfont.server", url);
        activity.findViewById(R.id.click_refresh).performClick();
        TestHost.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.fonts_show_container)).getChildCount()
                == TestHost.FONTS.length, 20000);
        assertEquals(View.GONE, activity.findViewById(R.id.no_network_view).getVisibility());
    }

    @Test
    public void anEmptyListShowsTheNoFontsText() throws Exception {
        new File(StorageUtil.getFontDirectory(new FontListApi().resolveLocale("current")), "jsonCache.txt").delete();
        // A FontServer over a fresh, empty temp folder, using the stubs/localhost.p12 keystore,
        // serves a list with no fonts. start() gives the URL the app is pointed at.
        FontServer empty = new FontServer(Files.createTempDirectory("none").toFile(), new File("stubs/localhost.p12"));
        String url = System.getProperty("fantasyfont.server");
        System.setProperty("fantasyfont.server", empty.start());
        try {
            final OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
            TestHost.idleUntil(() -> activity.findViewById(R.id.no_fonts_reference) != null
                    && activity.findViewById(R.id.no_fonts_reference).getVisibility() == View.VISIBLE, 20000);
            // With no fonts, the whole list frame is GONE, not just empty.
            assertEquals(View.GONE, activity.findViewById(R.id.test_recycler_view_frame).getVisibility());
        } finally {
            System.setProperty("fantasyfont.server", url);
            empty.stop();
        }
    }

    @Test
    public void aPullRedrawsTheListAndLogsTheEvent() throws Exception {
        final OnlineViewActivity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.fonts_show_container) != null
                && ((RecyclerView) activity.findViewById(R.id.fonts_show_container)).getChildCount() > 0, 20000);
        // The gesture is sent to the frame around the list, not to the list itself.
        View frame = activity.findViewById(R.id.test_recycler_view_frame);
        View arrow = activity.findViewById(R.id.pull_to_refresh_image);
        View spinner = activity.findViewById(R.id.pull_to_refresh_progress);
        long down = SystemClock.uptimeMillis();
        // The drag starts at y 20. A move to 120 (100 px down) must already show the arrow, and
        // the move to 420 (400 px down) followed by a release must start the spinner.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 50, 120, 0));
        assertEquals(View.VISIBLE, arrow.getVisibility());
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 50, 420, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 50, 420, 0));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The analytics event is read back from Robolectric's log under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent FontListDropdown"));

        // Advancing the main looper by 1600 ms of fake time lets the refresh end, after which
        // spinner and arrow are both hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, arrow.getVisibility());
    }
}
