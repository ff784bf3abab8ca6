/*
 * Robolectric tests for the My fonts screen (LocalViewActivity). Each test sets up the TestHost
 * server and device and installs two DejaVu fonts. It then opens the activity and waits until the
 * RecyclerView shows the expected rows. Rows are read by position through the list, item and name
 * helpers: position 0 is the default-font row, and 1 and 2 are the installed fonts. The tests
 * check three things: opening a font in FontActivity, selecting several fonts with a long press
 * and deleting them after confirmation, and that the applied font refuses selection.
 */
package com.cymelia.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalViewActivityTest {
    /**
     * sans and mono keep the installed files, so tests can check whether they were deleted or
     * kept. They also check the path sent to FontActivity.
     */
    private Application app;
    private File sans;
    private File mono;

    @Before
    public void setUp() throws Exception {
        TestHost.server();
        TestHost.device();
        app = RuntimeEnvironment.getApplication();
        // Downloaded the way FontActivity saves them, with the font list cached.
        sans = TestHost.install(TestHost.serverFont("DejaVuSans.ttf"));
        mono = TestHost.install(TestHost.serverFont("DejaVuSansMono.ttf"));
    }

    /**
     * The rows appear only after setup, so the test polls through TestHost.idleUntil, with a 20000
     * limit, rather than reading the list at once. It waits until the list exists, is visible and
     * holds exactly count children.
     */
    private LocalViewActivity openWithFonts(final int count) throws Exception {
        final LocalViewActivity activity = Robolectric.buildActivity(LocalViewActivity.class).setup().get();
        // list(activity) is tested for null first because findViewById gives null until the view
        // exists.
        TestHost.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == count
                && list(activity).getVisibility() == View.VISIBLE, 20000);
        return activity;
    }

    /**
     * getChildAt counts only attached rows. Positions match adapter indexes only while every row
     * is laid out, which holds for these short lists.
     */
    private static RecyclerView list(LocalViewActivity activity) {
        return activity.findViewById(R.id.fonts_show_container);
    }

    private static View item(LocalViewActivity activity, int position) {
        return list(activity).getChildAt(position);
    }

    private static String name(LocalViewActivity activity, int position) {
        return ((TextView) item(activity, position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsTheDefaultAndDownloadedFontsAndOpensOne() throws Exception {
        LocalViewActivity activity = openWithFonts(3);
        // The default row's name comes from a string resource rather than from a font file.
        assertEquals(app.getString(R.string.default_font), name(activity, 0));
        assertEquals("DejaVu Sans", name(activity, 1));
        assertEquals("DejaVu Sans Mono", name(activity, 2));
        // No font applied yet: the default one is checked.
        FontItemHolder first = (FontItemHolder) item(activity, 0).getTag();
        // The check icon must be both selected and visible. The row's tag holds its
        // FontItemHolder.
        assertTrue(first.checkIcon.isSelected() && first.checkIcon.getVisibility() == View.VISIBLE);

        // A tap with no third argument opens the font rather than selecting it.
        TestHost.tap(list(activity), item(activity, 2));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mono.getAbsolutePath(), ((CloudFontFile) opened.getSerializableExtra("tag")).getFile().getAbsolutePath());
        // The default of 1 makes a missing extra fail. Local fonts send local_type 0, while the
        // online list test expects 1.
        assertEquals(0, opened.getIntExtra("local_type", 1));
    }

    @Test
    public void selectsAndDeletesDownloadedFonts() throws Exception {
        LocalViewActivity activity = openWithFonts(3);
        TextView title = activity.findViewById(R.id.titlebar_content);
        // Passing true makes this a long press, which starts selection mode. After that, short
        // taps toggle selection instead of opening a font, and the title counts the selected fonts
        // as the number plus the selected string.
        TestHost.tap(list(activity), item(activity, 1), true);
        assertEquals("1 " + app.getString(R.string.selected), title.getText().toString());
        TestHost.tap(list(activity), item(activity, 2));
        assertEquals("2 " + app.getString(R.string.selected), title.getText().toString());
        // A system font can't be selected.
        TestHost.tap(list(activity), item(activity, 0));
        assertEquals(app.getString(R.string.system_font_warning), TestHost.lastToast());
        assertEquals("2 " + app.getString(R.string.selected), title.getText().toString());

        // Delete only asks first. The positive button removes both files, leaves the default row
        // alone in the list and sets the title back to my_font.
        activity.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> list(activity).getChildCount() == 1, 5000);
        assertFalse(sans.exists());
        assertFalse(mono.exists());
        assertEquals(app.getString(R.string.my_font), title.getText().toString());
    }

    @Test
    public void theAppliedFontCantBeSelected() throws Exception {
        // Applying sans before the activity opens makes row 1 the checked row instead of the
        // default row.
        UserFontStore.getExistingInstance().saveUserFontPath(sans.getAbsolutePath());
        LocalViewActivity activity = openWithFonts(3);
        assertTrue(((FontItemHolder) item(activity, 1).getTag()).checkIcon.isSelected());

        TestHost.tap(list(activity), item(activity, 1), true);
        // A long press on the applied font opens a dialog with this title instead of selecting the
        // font. Its single button dismisses it.
        assertEquals(app.getString(R.string.delete_usedfont_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        TestHost.idleUntil(() -> true, 0);
        // delete_btn staying INVISIBLE shows that selection mode never began, and the applied file
        // is kept.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.delete_btn).getVisibility());
        assertTrue(sans.exists());
    }
}
