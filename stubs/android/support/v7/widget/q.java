package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the support library's minified image view, which no registry serves under this
 * name: the platform's ImageView does its work.
 */
public class q extends ImageView {
    public q(Context context) {
        super(context);
    }
}
