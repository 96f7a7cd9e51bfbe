/*
 * Turns a drop onto a clock into a reorder. On drop it reads the target clock's list position and
 * takes the dragged clock's start index from the drag's local state, then moves the config in the
 * store and refreshes the clocks.
 */
package com.talvafen.worldclock.activity.view;

import android.view.DragEvent;
import android.view.View;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.config.ConfigHost;

/**
 * Manages drag and drop operations on clocks.
 * 
 */
public class ClockDragListener implements View.OnDragListener {
	private ConfigHost model;
	
	public ClockDragListener(ConfigHost model) {
		this.model = model;
	}
	
	@Override
	public boolean onDrag(View view, DragEvent event) {
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// Returning true here keeps this view receiving the rest of the drag's events.
				return true;
			
			case DragEvent.ACTION_DRAG_ENTERED:
				return true;
			
			case DragEvent.ACTION_DRAG_LOCATION:
				return true;
				
			case DragEvent.ACTION_DRAG_EXITED:
				return true;
			
			case DragEvent.ACTION_DROP:
				// find the clock view in the drop layout
				View clock = view.findViewById(R.id.clockView);
				if (clock != null && clock instanceof ClockWidget) {
					int index = ((ClockWidget)clock).getPosition();
					
					// The drag must have been started with an Integer index as local state;
					// dragging clock 3 onto clock 0 calls moveClock(3, 0).
					int startIndex = (Integer)event.getLocalState();
					model.getConfigStore().moveClock(startIndex, index);
					model.refreshClocks();
				}
				
				return true;
				
			case DragEvent.ACTION_DRAG_ENDED:
				break;
			
			default:
				return false;
		}
		
		return true;
	}
}
