/*
 * Builds the list item for one clock config. It inflates clock_view, fills in the description
 * text, and swaps the placeholder clockView for a DigitalClockView or an AnalogClockView built
 * from the config's base64 image.
 */
package com.talvafen.worldclock.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.config.ClockConfig;

/**
 * Creates clock views of all types. Replaces the clockView view in the clock_view.xml layout with a custom clock view.
 * 
 */
public class ClockViewFactory {

	public static View createDigitalItem(Context context, ClockConfig config) {
		View view = LayoutInflater.from(context).inflate(R.layout.clock_view, null);
		TextView textView = (TextView)view.findViewById(R.id.descrView);
		
		textView.setText(config.getDescription());
		
		View clock = view.findViewById(R.id.clockView);
		ViewGroup parent = (ViewGroup)clock.getParent();
		// Reusing this index and the R.id.clockView id puts the new view where the placeholder
		// was, so the drag and click listeners still find it.
		int clockIndex = parent.indexOfChild(clock);
		
		parent.removeView(clock);
		
		clock = new DigitalClockView(context, config.getBase64Image());
		clock.setId(R.id.clockView);
		parent.addView(clock, clockIndex);
		
		return view;
	}
	
	public static View createAnalogItem(Context context, ClockConfig config) {
		View view = LayoutInflater.from(context).inflate(R.layout.clock_view, null);
		TextView textView = (TextView)view.findViewById(R.id.descrView);
		
		textView.setText(config.getDescription());
		
		View clock = view.findViewById(R.id.clockView);
		ViewGroup parent = (ViewGroup)clock.getParent();
		// Same swap as in createDigitalItem; only the clock class differs.
		int clockIndex = parent.indexOfChild(clock);
		
		parent.removeView(clock);
		
		clock = new AnalogClockView(context, config.getBase64Image());
		clock.setId(R.id.clockView);
		parent.addView(clock, clockIndex);
		
		return view;
	}
}
