/*
 * Shows one clock as H:MM:SS text in a TextView fixed to a square of ClockConfig.imageSide.
 * setTime keeps the latest Calendar and asks for a redraw. On the first draw with a background,
 * onDraw renders it into a square bitmap set as the view's background, and on every draw it writes
 * the formatted time. The text is white over an image and black otherwise.
 */
package com.talvafen.worldclock.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.util.ImageUtils;

import java.util.Calendar;

/**
 * A digital clock view. 
 * 
 */
public class DigitalClockView extends TextView implements ClockWidget {
	// background image of the clock (optional)
	private Bitmap background;
	// value of the latest refresh signal
	private Calendar time;
	// background drawable
	private BitmapDrawable backgroundDrawable;
	// position of this clock in list
	private int position;
	
	public DigitalClockView(Context context, String backgroundBase64) {
		super(context);
		setup(backgroundBase64);
	}

	private void applyBackground(Bitmap background, int side) {
		// Built only once, so the side measured on the first draw is kept even if the view is
		// later resized.
		if (backgroundDrawable == null) {
			Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect rectangle = new Rect(0, 0, side, side);

			canvas.drawBitmap(background, null, rectangle, null);

			backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
			backgroundDrawable.setGravity(Gravity.CENTER);
			setBackgroundDrawable(backgroundDrawable);
		}
	}

	private void drawTime(Canvas canvas) {
		if (background != null) {
			// determine the clock's dimensions in the view
			int side = (canvas.getHeight() < canvas.getWidth() ? canvas.getHeight() : canvas.getWidth());
			
			applyBackground(background, side);
		}
		
		if (time != null) {
			// Hours come from HOUR_OF_DAY unpadded, while minutes and seconds are padded to two
			// digits: 9:05:07 shows as "9:05:07" and 21:30:00 as "21:30:00".
			String text = String.valueOf(time.get(Calendar.HOUR_OF_DAY)) + ":";
			String minutes = String.valueOf(time.get(Calendar.MINUTE));
			String seconds = String.valueOf(time.get(Calendar.SECOND));
			
			text += (minutes.length() < 2 ? "0" : "") + minutes + ":" + 
					(seconds.length() < 2 ? "0" : "") + seconds;
			
			// Skipping unchanged text keeps setText, called here from onDraw, from asking for
			// another redraw every frame.
			if (!text.contentEquals(getText())) {
				setText(text);
			}
		}
	}

	private void setup(String backgroundBase64) {
		background = ImageUtils.decodeBitmap(ImageUtils.decodeBase64(backgroundBase64));
		setTextColor(background != null ? Color.WHITE : Color.BLACK);
		setGravity(Gravity.CENTER);
		setTextSize(ClockConfig.clockTextSize);
		setTypeface(Typeface.DEFAULT_BOLD);
		// Placeholder shown until the first setTime, because drawTime changes nothing while time
		// is null.
		setText("clock");
		setMinimumWidth(ClockConfig.imageSide);
		setMaxWidth(ClockConfig.imageSide);
		setMinimumHeight(ClockConfig.imageSide);
		setMaxHeight(ClockConfig.imageSide);
	}
	
	@Override
	public void setTime(Calendar time) {
		this.time = time;
		postInvalidate();
	}

	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawTime(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
}
