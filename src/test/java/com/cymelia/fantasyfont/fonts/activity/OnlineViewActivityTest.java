package com.cymelia.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        final List<CloudFontFile> shown = new ArrayList<>();
        TestHost.idleUntil(() -> {
            shown.clear();
            RecyclerView list = activity.findViewById(R.id.fonts_show_container);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                FontItemHolder holder = (FontItemHolder) list.getChildAt(i).getTag();
                if (holder.font.getSubFile().exists()) {
                    shown.add(holder.font);
                }
            }
            return shown.size() == TestHost.FONTS.length;
        }, 20000);

        // Recommended first, then the server's order.
        assertEquals("DejaVuSans", shown.get(0).getName());
        assertEquals("1", shown.get(0).getRecommend());
        RecyclerView list = activity.findViewById(R.id.fonts_show_container);
        View first = list.getChildAt(0);
        assertEquals("DejaVuSans", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_fonts_reference).getVisibility());

        TestHost.tap(list, first);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DejaVuSans.ttf", ((CloudFontFile) opened.getSerializableExtra("tag")).getFileName());
        assertEquals(1, opened.getIntExtra("local_type", 0));
    }
}
