package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private FrameLayout root;

    // A list half as wide as the screen, laid out in a started activity.
    private RecyclerView showHalfWidthList(ColumnGridLayoutManager layoutManager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(layoutManager);
        root.addView(list, new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(activity) / 2,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void onATabletTheColumnsKeepTheFullScreenWidth() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 4);

        RecyclerView list = showHalfWidthList(layoutManager);

        // 4 columns of a 1280 px screen are 320 px wide: a 640 px list fits 2 of them.
        assertEquals(2, layoutManager.getSpanCount());

        // Attached again, the list aims at the given count's columns, not at its own last count.
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    public void onAPhoneTheGivenCountStays() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 4);

        showHalfWidthList(layoutManager);

        assertEquals(4, layoutManager.getSpanCount());
    }
}
