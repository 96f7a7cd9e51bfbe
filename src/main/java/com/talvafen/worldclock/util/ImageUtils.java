/*
 * Static helpers for image conversion: crop a bitmap to a centred square, scale it to a square
 * size, encode it as PNG bytes and those bytes as Base64 text, and decode back. Each of these
 * returns null on null or empty input, so a chain of calls passes null along instead of throwing.
 * It also finds an application Context from whichever of the activity or service singletons
 * exists, for callers that hold no Context of their own.
 */
package com.talvafen.worldclock.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.talvafen.worldclock.activity.WorldClockActivity;
import com.talvafen.worldclock.service.WorldClockService;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    public static int pxToDp(int dimenResId) {
        // dimension resource id, converted to dp
        Context context = getAppContext();
        Resources r = context.getResources();
        int px = r.getDimensionPixelSize(dimenResId);
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Divides by density and truncates: 48 px at density 1.5 gives 32, and 50 px gives 33.
        return (int) (px / metrics.density);
    }

    /**
     * Prefers the activity, then the service, and returns null when neither has been created, so
     * callers must check.
     */
    public static Context getAppContext() {
        if (WorldClockActivity.getInstance() != null) {
            return WorldClockActivity.getInstance().getApplicationContext();
        } else if (WorldClockService.getInstance() != null) {
            return WorldClockService.getInstance().getApplicationContext();
        } else {
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        if (bitmap == null) {
            return null;
        }
        // Output is always wantedWidth by wantedWidth, so a non-square input is stretched; crop it
        // first to keep its proportions.
        return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedWidth, true);
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Base64.DEFAULT inserts line breaks. Null or empty input gives null, not an empty string.
        byte[] rv = Base64.encode(bytes, Base64.DEFAULT);
        return new String(rv);
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored and no detail is lost.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    public static byte[] decodeBase64(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        // Decoding with DEFAULT accepts the line breaks that encodeBase64 inserts.
        return Base64.decode(encoded.getBytes(), Base64.DEFAULT);
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap cropImg = null;

        // A taller image keeps its full width and loses rows at the top and bottom, and a wider
        // one keeps its height and loses columns at the sides. A square image is returned as the
        // same object, not a copy.
        if (width < height) {
            cropImg = cropCenterY(bitmap);
        } else if (width > height) {
            cropImg = cropCenterX(bitmap);
        } else {
            cropImg = bitmap;
        }
        return cropImg;
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap cropCenterX(Bitmap bitmap) {
        int newDimension = bitmap.getHeight();
        // The offset is half the excess width: 300x200 gives xPos 50 and keeps columns 50 to 249.
        // An odd excess rounds down, leaving the extra column on the right.
        int xPos = (bitmap.getWidth() - bitmap.getHeight()) / 2;
        return Bitmap.createBitmap(bitmap, xPos, 0, newDimension, newDimension);
    }

    private static Bitmap cropCenterY(Bitmap bitmap) {
        int newDimension = bitmap.getWidth();
        // 200x301 gives yPos 50 and keeps rows 50 to 249, leaving the extra row at the bottom.
        int yPos = (bitmap.getHeight() - bitmap.getWidth()) / 2;
        return  Bitmap.createBitmap(bitmap, 0, yPos, newDimension, newDimension);
    }
}
