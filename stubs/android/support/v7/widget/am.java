package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's minified linear layout, which no registry serves under this
 * name: the platform's LinearLayout does its work.
 */
public class am extends LinearLayout {
    public am(Context context) {
        super(context);
    }

    public am(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public am(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
