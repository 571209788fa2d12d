/*
 * Checks the layouts against what the code looks up in them: the view types the casts need, and
 * the three timeline rows running RecordItem.setupView.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.widget.SCopyPicsSwitcher;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.listview.SListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private static View inflate(int layout) {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        return LayoutInflater.from(ctx).inflate(layout, new FrameLayout(ctx), false);
    }

    private static void has(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
    }

    @Test
    public void screensHoldTheViewsTheirCastsNeed() {
        View v = inflate(R.layout.activity_edit);
        has(v, R.id.lay_edit_body, ViewGroup.class);
        has(v, R.id.ste_edit_input, STextEditor.class);
        has(v, R.id.sib_edit_weather, SImageButton.class);
        has(v, R.id.sis_edit_like, SImageSwitcher.class);
        has(v, R.id.lay_edit_mood_bub, MoodBubble.class);
        has(v, R.id.lay_edit_weather_bub, WeatherBubble.class);
        has(v, R.id.ttv_edit_tip, STipTextView.class);
        // updateMaxLines measures the tools bar against the frame: they share one parent.
        assertEquals(v.findViewById(R.id.lay_edit_frame).getParent(), v.findViewById(R.id.lay_edit_tools).getParent());

        v = inflate(R.layout.activity_view);
        has(v, R.id.ttv_view_tip, STipTextView.class);
        has(v, R.id.sib_view_img6, ImageView.class);

        v = inflate(R.layout.slib_activity_share);
        has(v, R.id.slib_sha_lay_main, LinearLayout.class);
        has(v, R.id.slib_sha_iv_bg, ImageView.class);
        has(v, R.id.slib_sha_tv_info, TextView.class);
        has(inflate(R.layout.slib_include_share), R.id.sib_share_img6, ImageView.class);
        has(inflate(R.layout.slib_activity_sync), R.id.slib_syna_slv_list, SListView.class);

        v = inflate(R.layout.page_today);
        has(v, R.id.scb_today_search_bar, SearchBar.class);
        has(v, R.id.sbr_ste_search, STextEditor.class);
        has(v, R.id.slv_today_list, SListView.class);

        v = inflate(R.layout.page_calendar);
        has(v, R.id.lay_calendar_body, RelativeLayout.class);
        has(v, R.id.scv_calendar_view, CalendarView.class);
        has(v, R.id.lay_calendar_ndh_bub, NoDiaryHintBubble.class);

        v = inflate(R.layout.page_me);
        has(v, R.id.lay_me_frame, ViewGroup.class);
        has(v, R.id.rdtv_me_faq, SRedDotTextView.class);
        has(v, R.id.pps_me_password_protection, SPwdProtSwitcher.class);
        has(v, R.id.cps_me_copy_pics, SCopyPicsSwitcher.class);
        has(v, R.id.slib_login_lay_body, View.class);
    }

    @Test
    public void everyTimelineRowRunsSetupView() {
        SparseIntArray map = RecordItem.getLayoutResMap();
        for (int i = 0; i < map.size(); i++) {
            for (int position = 0; position < 2; position++) {
                View row = inflate(map.valueAt(i));
                RecordItem item = new RecordItem(map.keyAt(i));
                item.monthDate = "May";
                item.position = position;
                item.setupView(row);
                assertEquals("May", ((TextView) row.findViewById(R.id.item_tv_date_month)).getText().toString());
                // The first row hides the line above its node.
                assertEquals(position == 0 ? View.INVISIBLE : View.VISIBLE,
                        row.findViewById(R.id.item_node_line_top).getVisibility());
            }
        }
    }
}
