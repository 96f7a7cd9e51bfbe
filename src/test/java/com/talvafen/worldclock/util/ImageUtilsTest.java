/*
 * Checks that cropToSquare keeps the centred square of a non-square bitmap and returns an already
 * square bitmap itself. The helper paints a red centred square on blue, so an all-red result of
 * the right size means the crop took exactly the centre.
 */
package com.talvafen.worldclock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    /** A blue bitmap with a red centred square whose side is the shorter edge. */
    private static Bitmap redCentre(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int side = Math.min(width, height);
        Canvas canvas = new Canvas(bitmap);
        // For 300 by 400 the side is 300, so the clip is (0, 50, 300, 350), the middle 300 rows.
        canvas.clipRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    /**
     * Red in two opposite corners means no blue edge was kept.
     */
    private static void assertAllRedSquare(Bitmap cropped, int side) {
        assertEquals(side, cropped.getWidth());
        assertEquals(side, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.RED, cropped.getPixel(side - 1, side - 1));
    }

    @Test
    public void cropToSquareKeepsTheCentredSquareOfATallOrSquareImage() {
        // A tall 300 by 400 bitmap crops to a 300 by 300 square taken from its vertical middle.
        assertAllRedSquare(ImageUtils.cropToSquare(redCentre(300, 400)), 300);
        Bitmap square = redCentre(50, 50);
        // assertSame: a square input is returned as the same object, not a copy.
        assertSame(square, ImageUtils.cropToSquare(square));
    }
}
