/*
 * Carries out one dialog button's action on the shared clock list. Each button gets its own
 * instance holding an Action, the ConfigHost, the EditDialogController whose current dialog
 * supplies the form fields, and a clock index. ADD, UPDATE and DELETE change ClockConfig entries
 * in the store, dismiss the dialog, clear it from the controller and refresh the clocks. CANCEL
 * only dismisses and clears. IMAGE starts the system image picker and leaves the dialog open.
 */
package com.talvafen.worldclock.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.WorldClockActivity;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ClockConfig.ClockType;
import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.util.ImageUtils;

import java.util.TimeZone;

/**
 * Handles button events on the add and edit dialogs.
 * 
 */
public class DialogButtonListener implements View.OnClickListener {
	// possible event actions
	public enum Action	{
		CANCEL,
		DELETE,
		UPDATE,
		ADD,		
		IMAGE
	}

	// action for the event
	private Action action;
	// the config store
	private ConfigHost clocks;
	// index of the updated clock config
	private int index;
	// edit dialog controller
	private EditDialogController controller;
	
	/**
	 * index is the edited clock's list position; the add dialog and the image button pass 0, which
	 * ADD and IMAGE do not use.
	 */
	public DialogButtonListener(Action action, ConfigHost clocks, EditDialogController controller, int index) {
		this.action = action;
		this.clocks = clocks;
		this.controller = controller;
		this.index = index;
	}
	
	// refreshes clocks (a shortcut)
	private void refreshClocks() {
		clocks.refreshClocks();
	}
	
	private void deleteClock(View view) {
		// Does nothing when the store or the list is missing or index is past the end, for example
		// index 3 in a list of 3.
		if (clocks.getConfigStore() != null && clocks.getConfigStore().getClocks() != null && index < clocks.getConfigStore().getClocks().size()) {
			clocks.getConfigStore().getClocks().remove(index);
		}
	}
	
	private void addClock() {
		ClockConfig clockConfig = new ClockConfig();
		
		Spinner spinner = (Spinner)controller.getDialog().findViewById(R.id.typeSpinner);
		// Each field is guarded on its own, so a missing widget or empty selection leaves that
		// ClockConfig property at its default.
		if (spinner != null && spinner.getSelectedItem() != null) {
			clockConfig.setType(ClockType.fromName(spinner.getSelectedItem().toString()));
		}
		
		EditText text = (EditText)controller.getDialog().findViewById(R.id.editText);
		if (text != null && text.getText() != null) {
			clockConfig.setDescription(text.getText().toString());
		}
		
		spinner = (Spinner)controller.getDialog().findViewById(R.id.timeZoneSpinner);
		if (spinner != null && spinner.getSelectedItem() != null) {
    		clockConfig.setTimeZone(TimeZone.getTimeZone(spinner.getSelectedItem().toString()));
		}
		
		CheckBox checkBox = (CheckBox)controller.getDialog().findViewById(R.id.useBackgroundImage);
		if (checkBox != null) {
			clockConfig.setUseImage(checkBox.isChecked());
		}
		
		Bitmap image = null;
		
		// The dialog's bitmap is saved only when the box is ticked, as base64 of its PNG bytes.
		if (clockConfig.isUseImage()) {
    		image = controller.getDialog().getBitmap();
		}
		
		if (image != null) {
			clockConfig.setBase64Image(ImageUtils.encodeBase64(ImageUtils.toPngBytes(image)));
		}
		
		// With no store ready, the new config is dropped and a long toast is shown instead.
		if (clocks.getConfigStore() != null && clocks.getConfigStore().getClocks() != null) {
			clocks.getConfigStore().getClocks().add(clockConfig);
		} else {
			Toast.makeText(WorldClockActivity.getInstance(), 
					WorldClockActivity.getInstance().getString(R.string.msg_notready), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void updateClock(View view) {
		// update the clock in the config store
		if (clocks.getConfigStore() != null && clocks.getConfigStore().getClocks() != null && clocks.getConfigStore().getClocks().size() > index) {
    		// The config is changed in place inside the list, so no write-back is needed.
    		// Unticking the image box keeps any base64 image already stored, because only a
    		// non-null image replaces it.
    		ClockConfig clockConfig = clocks.getConfigStore().getClocks().get(index);
    		
    		Spinner spinner = (Spinner)controller.getDialog().findViewById(R.id.typeSpinner);
    		if (spinner != null && spinner.getSelectedItem() != null) {
    			clockConfig.setType(ClockType.fromName(spinner.getSelectedItem().toString()));
    		}
    		
    		EditText text = (EditText)controller.getDialog().findViewById(R.id.editText);
    		if (text != null && text.getText() != null) {
    			clockConfig.setDescription(text.getText().toString());
    		}
    		
    		spinner = (Spinner)controller.getDialog().findViewById(R.id.timeZoneSpinner);
    		if (spinner != null && spinner.getSelectedItem() != null) {
        		clockConfig.setTimeZone(TimeZone.getTimeZone(spinner.getSelectedItem().toString()));
    		}
    		
    		CheckBox checkBox = (CheckBox)controller.getDialog().findViewById(R.id.useBackgroundImage);
    		if (checkBox != null) {
    			clockConfig.setUseImage(checkBox.isChecked());
    		}
    		
    		Bitmap image = null;
    		
    		if (clockConfig.isUseImage()) {
        		image = controller.getDialog().getBitmap();
    		}
    		
    		if (image != null) {
    			clockConfig.setBase64Image(ImageUtils.encodeBase64(ImageUtils.toPngBytes(image)));
    		}
		}
	}
	
	private void cancelEdit() {
		// do nothing
	}
	
	@Override
	public void onClick(View view) {
		// called when any dialog button is clicked
		switch (action) {
			case ADD:
				// Each of these runs only while the controller still holds a dialog, so a click
				// after dismissal does nothing except the refresh below.
				if (controller.getDialog() != null) {
					addClock();
					controller.getDialog().dismiss();
				}
				
				break;
			case CANCEL:
				if (controller.getDialog() != null) {
					cancelEdit();
					controller.getDialog().dismiss();
				}
				
				// Cancel returns before the refresh because nothing in the store changed.
				controller.setDialog(null);
				return;
			case DELETE:
				if (controller.getDialog() != null) {
					deleteClock(view);
					controller.getDialog().dismiss();
				}
				
				break;
			case UPDATE:
				if (controller.getDialog() != null) {
					updateClock(view);
					controller.getDialog().dismiss();
				}	
				
				break;
			case IMAGE:
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				Log.d(getClass().getSimpleName(), "photoPickerIntent: " + photoPickerIntent);
				// Request code 1 comes back with the picker's result to WorldClockActivity; the
				// dialog stays open and held by the controller.
				WorldClockActivity.getInstance().startActivityForResult(photoPickerIntent, 1);
				return;
			default:
				return;
		}

		// Shared tail of ADD, DELETE and UPDATE: forget the dialog, then rebuild the clock views
		// from the store.
		controller.setDialog(null);
		refreshClocks();
	}

}
