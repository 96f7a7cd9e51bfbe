package com.talvafen.worldclock.activity.view;

import java.util.Calendar;

/**
 * A common interface of clock views.
 * 
 */
public interface ClockWidget {

	/**
	 * Receives the latest time and triggers a redraw.
	 */
	void setTime(Calendar time);
	
	/**
	 * The index of this clock in the config list, used by the click and drag listeners.
	 */
	int getPosition();
	
	void setPosition(int position);
	
}
