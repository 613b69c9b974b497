package com.garlalia.chessstudio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbViewTest {

    @Test
    public void tapOnTheCrumbsCutsTheStackBackAndReportsTheCrumb() {
        Context context = RuntimeEnvironment.getApplication();
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        BreadcrumbView view = new BreadcrumbView(context, null);
        scrollView.addView(view);
        final List<Object> selected = new ArrayList<Object>();
        view.setBreadcrumbListener(new BreadcrumbView.BreadcrumbListener() {
            @Override
            public void onCrumbSelected(Object crumb) {
                selected.add(crumb);
            }
        });
        List<Object> stack = new ArrayList<Object>(Arrays.asList("Root", "Games", "Openings"));
        view.setBreadcrumbStack(stack);

        // not laid out yet: a tap keeps the first crumb
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        assertEquals(Arrays.asList((Object) "Root"), selected);
        assertEquals(Arrays.asList((Object) "Root"), stack);
        assertEquals(" | Root", view.getText().toString());
    }
}
