package com.talvafen.worldclock.activity.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A layout that never reports a smaller height than the largest one measured so far for its view id.
 */
public class WcLinearLayout extends LinearLayout {
	// largest measured height per view id
	private static Map<Integer, Integer> heightCache = Collections.synchronizedMap(new HashMap<Integer, Integer>());

    public WcLinearLayout(Context context) {
		super(context);
	}

	public WcLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WcLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reports the largest height ever measured for this view id. The cache is static, so every
	 * instance with the same id shares one value, and it never shrinks.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Layouts without an id all share the View.NO_ID entry.
        int id = getId();
        int measuredHeight = getMeasuredHeight();

        // remember the height if it is the largest so far
    	Integer cachedHeight = heightCache.get(id);
    	
    	// Only a larger height replaces the cached one. A smaller later measurement still reports
    	// the cached maximum.
    	if (cachedHeight == null || cachedHeight < measuredHeight) {
            heightCache.put(id, measuredHeight);
    	}
        
        setMeasuredDimension(getMeasuredWidthAndState(), heightCache.get(id) | (getMeasuredHeightAndState() & LinearLayout.MEASURED_STATE_MASK));
    }
}
