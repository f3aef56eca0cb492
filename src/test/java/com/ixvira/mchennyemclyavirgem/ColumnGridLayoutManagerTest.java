package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span count a laid-out recycler view of the given width gets when 2 are requested. */
    private static int spanCount(String qualifiers, int recyclerWidth) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView recycler = new RecyclerView(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(recyclerWidth, 100));
        activity.setContentView(frame);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recyclerWidth, recycler.getWidth());
        int count = manager.getSpanCount();
        // detached and attached again, the list keeps its columns
        frame.removeView(recycler);
        frame.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, manager.getSpanCount());
        return count;
    }

    @Test
    public void tabletsGetColumnsNearestScreenWidthOverRequestedCount() {
        // 960dp at hdpi is 1440 px, so 2 requested spans ask for 720 px columns
        String tablet = "sw600dp-w960dp-h600dp-hdpi";
        assertEquals(3, spanCount(tablet, 2160));
        assertEquals(2, spanCount(tablet, 1440));
        assertEquals(2, spanCount(tablet, 1700));
        assertEquals(6, spanCount(tablet, 4400));
        // a phone in landscape is wider than 600dp but keeps the requested count
        assertEquals(2, spanCount("sw360dp-w640dp-h360dp-hdpi", 2160));
    }
}
