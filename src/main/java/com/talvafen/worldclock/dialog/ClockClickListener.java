package com.talvafen.worldclock.dialog;

import android.content.Context;
import android.view.View;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.view.ClockWidget;

/**
 * Shows the edit dialog for the clicked clock.
 * 
 */
public class ClockClickListener implements View.OnClickListener {
	// context of the edit dialog
	private Context context;
	// (not optional) edit dialog controller
	private EditDialogController controller;
	
	/**
	 * The controller must not be null, because onClick calls it.
	 */
	public ClockClickListener(Context context, EditDialogController controller) {
		this.context = context;
		this.controller = controller;
	}
	
	@Override
	public void onClick(View view) {
		// find the clock view in the clicked layout
		View clock = view.findViewById(R.id.clockView);
		// Rows without a ClockWidget under R.id.clockView are ignored. The position is used as the
		// config list index.
		if (clock != null && clock instanceof ClockWidget) {
			int index = ((ClockWidget)clock).getPosition();
			controller.showEditDialog(context, index);
		}
	}
}
