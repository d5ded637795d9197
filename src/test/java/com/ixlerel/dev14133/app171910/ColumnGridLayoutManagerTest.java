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

    // A list of the given screen widths, laid out in a started activity.
    private ColumnGridLayoutManager showList(int spanCount, float screens) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, spanCount);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(layoutManager);
        root.addView(list, new FrameLayout.LayoutParams((int) (screens * ScreenUtils.getScreenWidth(activity)),
                ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void onATabletTheColumnsKeepTheFullScreenWidth() {
        // 2 columns of a 1280 px screen are 640 px wide: a 2560 px list fits 4 of them.
        assertEquals(4, showList(2, 2).getSpanCount());
        // A list half as wide as the screen fits 1 of them.
        assertEquals(1, showList(2, 0.5f).getSpanCount());
    }

    @Test
    public void onAPhoneTheGivenCountStays() {
        assertEquals(2, showList(2, 2).getSpanCount());
    }
}
