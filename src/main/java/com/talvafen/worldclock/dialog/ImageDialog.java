/*
 * Holds an index and a bitmap next to a plain Dialog. The bitmap can be read back, but the index
 * can only be set.
 */
package com.talvafen.worldclock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

public class ImageDialog extends Dialog {
    private int index;
    private Bitmap bitmap;

    public ImageDialog(Context context) {
        super(context);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
