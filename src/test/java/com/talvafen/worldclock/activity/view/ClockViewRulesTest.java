/*
 * Checks two view rules: the digital clock's text format once a time is set, and how
 * WcLinearLayout rows measure their height. The height cases build a fresh row each time, so the
 * second case shows that a row's height depends on rows measured before it, not only on its own
 * child.
 */
package com.talvafen.worldclock.activity.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.talvafen.worldclock.activity.view.custom.WcLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockViewRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void digitalClockShowsHourUnpaddedAndMinutesAndSecondsPadded() {
        DigitalClockView clock = new DigitalClockView(context, null);
        // The text a digital clock shows before any time has been set.
        assertEquals("clock", clock.getText().toString());
        Calendar time = Calendar.getInstance();
        // 9:05:07 exercises both rules: a one-digit hour stays unpadded while minutes and seconds
        // are padded.
        time.set(2026, Calendar.MARCH, 1, 9, 5, 7);

        clock.setTime(time);
        // The clock is given a parent and drawn before its text is read.
        new LinearLayout(context).addView(clock);
        clock.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        assertEquals("9:05:07", clock.getText().toString());
    }

    /**
     * One child of the given height inside a 500-pixel-wide row, with the height unconstrained, so
     * the result is the height the row chooses for itself.
     */
    private int measuredHeight(int childHeight) {
        WcLinearLayout row = new WcLinearLayout(context);
        View child = new View(context);
        row.addView(child, new LinearLayout.LayoutParams(100, childHeight));
        row.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return row.getMeasuredHeight();
    }

    @Test
    public void rowsKeepTheTallestRowsHeight() {
        assertEquals(300, measuredHeight(300));
        // The second row's only child is 100 tall, yet it measures 300, the height an earlier row
        // reached; the order of these two calls matters.
        assertEquals(300, measuredHeight(100));
    }

    @Test
    public void rowTallerThanItsParentAllowsKeepsTheTooSmallState() {
        WcLinearLayout row = new WcLinearLayout(context);
        row.setId(7);
        row.addView(new View(context), new LinearLayout.LayoutParams(100, 300));
        // The child asks for 300 but the parent allows at most 100, so the row is clamped to 100
        // and flags MEASURED_STATE_TOO_SMALL in its state bits.
        row.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));

        assertEquals(100, row.getMeasuredHeight());
        assertEquals(View.MEASURED_STATE_TOO_SMALL, row.getMeasuredHeightAndState() & View.MEASURED_STATE_MASK);
    }
}
