package android.support.v7.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the support library's minified text view, which no registry serves under this
 * name: the platform's TextView does its work.
 */
public class ab extends TextView {
    public ab(Context context) {
        super(context);
    }
}
