/*
 * Draws an analog clock into any canvas through static helpers. drawClock takes the smaller canvas
 * dimension as the clock's side and may paint a background into a centred square. It then draws
 * the dial and, when a time is given, the hour, minute and second hands. Each element is placed
 * around the canvas centre through polarToPoint, whose angles are degrees clockwise from twelve
 * o'clock.
 */
package com.talvafen.worldclock.activity.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Calendar;

/**
 * Renders world time clocks on canvas obtained from {@link android.view.View}s.
 * 
 */
public class ClockFaceRenderer {

	private static Point polarToPoint(int angle, double radius) {
		// Subtracting 90 makes 0 degrees point up, since screen y grows downward. Angle 0 gives x
		// 0 and y -radius, above the centre; angle 90 gives x radius, to the right. The result is
		// origin-relative and truncated toward zero.
		double theta = (angle - 90) * Math.PI / 180;
		double x = radius * Math.cos(theta);
		double y = radius * Math.sin(theta);

		return new Point((int)x, (int)y);
	}

	private static void drawHand(Canvas canvas, int angle, double radius, float thickness, int color) {
		Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
		Point point = polarToPoint(angle, radius);
		point.offset(center.x, center.y);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(thickness);
		canvas.drawLine(center.x, center.y, point.x, point.y, paint);
	}

	private static void drawDial(Canvas canvas, int color, int side) {
		Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
		float radius = 10;

		drawDot(canvas, center, radius, color);

		// Twelve hour markers, one every 30 degrees, on a ring at 80% of half the side.
		for (int degrees = 0; degrees < 360; degrees += 30) {
			Point point = polarToPoint(degrees, 0.8 * side / 2);
			point.offset(center.x, center.y);
			drawDot(canvas, point, radius, color);
		}
	}

	private static void drawBackground(Canvas canvas, Bitmap background, int side) {
		int left = (canvas.getWidth() - side) / 2;
		int top = (canvas.getHeight() - side) / 2;
		// right and bottom are measured back from the far edge so the square stays centred. A
		// 200x100 canvas with side 100 gives left 50, top 0, right 150 and bottom 100.
		int right = canvas.getWidth() - (canvas.getWidth() - side) / 2;
		int bottom = canvas.getHeight() - (canvas.getHeight() - side) / 2;
		Rect rectangle = new Rect(left, top, right, bottom);
		Paint paint = new Paint();
		canvas.drawBitmap(background, null, rectangle, paint);
	}

	/**
	 * Draws the clock on the canvas.
	 * 
	 * @param canvas
	 *        The canvas.
	 * @param background
	 *        <code>null</code> or a background image.
	 * @param time
	 *        If <code>null</code> - only the background and the dial are rendered, otherwise the clock hands are drawn as well.
	 */
	public static void drawClock(Canvas canvas, Bitmap background, Calendar time) {
		// determine the clock's dimensions in the view
		int side = (canvas.getHeight() < canvas.getWidth() ? canvas.getHeight() : canvas.getWidth());
		// determine the color of the clock's elements
		int color = Color.BLACK;

		if (background != null) {
			// White elements over a background image, black on a plain canvas.
			color = Color.WHITE;
			drawBackground(canvas, background, side);
		}

		drawDial(canvas, color, side);

		if (time != null) {
			drawHourHand(canvas, time, color, side);
			drawMinuteHand(canvas, time, color, side);
			drawSecondHand(canvas, time, color, side);
		}
	}

	private static void drawDot(Canvas canvas, Point point, float radius, int dotColor) {
		Paint paint = new Paint();
		paint.setColor(dotColor);
		canvas.drawCircle(point.x, point.y, radius, paint);
	}

	private static void drawSecondHand(Canvas canvas, Calendar time, int handColor, int side) {
		int seconds = time.get(Calendar.SECOND);
		int angle = seconds * 360 / 60;
		float thickness = 4;
		double radius = 0.8 * side / 2;
		drawHand(canvas, angle, radius, thickness, handColor);
	}

	private static void drawMinuteHand(Canvas canvas, Calendar time, int handColor, int side) {
		int minutes = time.get(Calendar.MINUTE);
		int seconds = time.get(Calendar.SECOND);
		// Whole degrees through integer division: 15:30 gives 90 + 30*6/60 = 93, so the hand moves
		// one degree per 10 seconds.
		int angle = minutes * 360 / 60 + seconds * 6 / 60;
		float thickness = 8;
		double radius = 0.8 * side / 2;
		drawHand(canvas, angle, radius, thickness, handColor);
	}

	private static void drawHourHand(Canvas canvas, Calendar time, int handColor, int side) {
		int hours = time.get(Calendar.HOUR);
		int minutes = time.get(Calendar.MINUTE);
		int seconds = time.get(Calendar.SECOND);
		// Calendar.HOUR runs 0 to 11, so noon and midnight both point up. 3:30 gives 90 + 15 = 105
		// degrees, half a degree per minute.
		int angle = hours * 360 / 12 + minutes * 30 / 60 + seconds * 0 / 60;
		float thickness = 10;
		// 50% of half the side, against 80% for the other hands.
		double radius = 0.5 * side / 2;
		drawHand(canvas, angle, radius, thickness, handColor);
	}
}
