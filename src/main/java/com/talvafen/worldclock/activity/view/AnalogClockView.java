/*
 * Shows one analog clock in the list. The constructor decodes an optional base64 background and
 * fixes the view to a square of ClockConfig.imageSide. setTime keeps the latest Calendar and asks
 * for a redraw, and onDraw passes the background and time to ClockFaceRenderer.
 */
package com.talvafen.worldclock.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.util.ImageUtils;

import java.util.Calendar;

/**
 * An analog clock view. 
 * 
 */
public class AnalogClockView extends ImageView implements ClockWidget {
	// background image of the clock (optional)
	private Bitmap background;
	// value of the latest refresh signal
	private Calendar time;
	// position of this clock in list
	private int position;
	
	public AnalogClockView(Context context, String backgroundBase64) {
		super(context);
		setup(backgroundBase64);
	}

	private void drawFace(Canvas canvas) {
		ClockFaceRenderer.drawClock(canvas, background, time);
	}
	
	private void setup(String backgroundBase64) {
		background = ImageUtils.decodeBitmap(ImageUtils.decodeBase64(backgroundBase64));
		
		setMinimumWidth(ClockConfig.imageSide);
		setMaxWidth(ClockConfig.imageSide);
		setMinimumHeight(ClockConfig.imageSide);
		setMaxHeight(ClockConfig.imageSide);
	}
	
	@Override
	public void setTime(Calendar time) {
		this.time = time;
		// postInvalidate can be called from a non-UI thread; the face is redrawn from the stored
		// time on the next draw pass.
		postInvalidate();
	}

	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The face is drawn first, so anything ImageView draws itself lands on top of it.
		drawFace(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
}
