/*
 * Builds and shows the add and edit dialogs and holds the one dialog now open, which
 * DialogButtonListener reads for form fields and clears when done. showEditDialog fills the form
 * from the ClockConfig at an index, and showAddDialog fills it from defaults. Both attach
 * DialogButtonListener instances to the buttons. setBackgroundImage turns a picked or default
 * image into a square of ClockConfig.imageSide, keeps it on the dialog for saving, and shows it on
 * the image button with a touch hint drawn over it. Each show call replaces the held dialog with a
 * new one.
 */
package com.talvafen.worldclock.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ClockConfig.ClockType;
import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.dialog.DialogButtonListener.Action;
import com.talvafen.worldclock.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A controller for the edit dialog. Does the job typical for a controller in the MVC pattern.
 * 
 */
public class EditDialogController {
	// the config store
	private ConfigHost clocks;
	// the edit dialog
	private ImageDialog dialog;
	
	public EditDialogController(ConfigHost clocks) {
		this.clocks = clocks;
	}
	
	private void drawTouchOverlay(Context context, ImageButton imageButton) {
		// The cast needs the button's drawable to be a BitmapDrawable, which setImageBitmap in
		// setBackgroundImage provides.
		BitmapDrawable imageButtonDrawable = (BitmapDrawable)imageButton.getDrawable();
		Bitmap bitmap = imageButtonDrawable.getBitmap();
		// A Canvas draws only into a mutable bitmap, so the image is first copied onto a fresh
		// ARGB_8888 one.
		Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		
		canvas.drawBitmap(bitmap, 0, 0, null);
		Bitmap touchImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch);
		// The touch icon is scaled into the bottom-right quarter; for a 200x200 image that is the
		// rectangle (100, 100, 200, 200).
		canvas.drawBitmap(touchImg, null, new Rect(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight()), null);
		
		imageButton.setImageBitmap(mask);
	}
	
	// @return the edit dialog
	public ImageDialog getDialog() {
		return dialog;
	}
	
	/**
	 * Shows an edit dialog.
	 * 
	 * @param context
	 *        The dialog's context.
	 * @param index
	 *        The index of the updated clock config.
	 */
	public void showEditDialog(final Context context, int index) {
		// Assigned first because setBackgroundImage below reaches the dialog through getDialog.
		dialog = new ImageDialog(context);
		dialog.setContentView(R.layout.settings_dlg_edit);
		dialog.setIndex(index);
		// initialize the dialog
		ClockConfig clock = clocks.getConfigStore().getClocks().get(index);
		
		List<String> items = new ArrayList<String>();
		for (ClockType type : ClockType.values()) {
			items.add(type.getDisplayName());
		}
		
		Spinner spinner = (Spinner)dialog.findViewById(R.id.typeSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		spinner.setAdapter(adapter);
		
		// The spinner holds display names, which DialogButtonListener turns back into a ClockType
		// with fromName; a name not found leaves the first entry selected.
		int selectedPosition = items.indexOf(clock.getType().getDisplayName());
		if (selectedPosition >= 0) {
			spinner.setSelection(selectedPosition);
		}

		spinner = (Spinner)dialog.findViewById(R.id.timeZoneSpinner);
		String[] zones = TimeZone.getAvailableIDs();

		spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, zones));
		TimeZone zone = clock.getTimeZone();
		List<String> lzones = Arrays.asList(zones);
		// A zone ID missing from getAvailableIDs gives -1, and the spinner stays on its first
		// zone.
		selectedPosition = lzones.indexOf(zone.getID());
		if (selectedPosition >= 0) {
			spinner.setSelection(selectedPosition);
		}
		
		EditText text = (EditText)dialog.findViewById(R.id.editText);
		text.setText(clock.getDescription());

		Button button = (Button)dialog.findViewById(R.id.dlgBtnDelete);
		button.setOnClickListener(new DialogButtonListener(Action.DELETE, clocks, this, index));
		button = (Button)dialog.findViewById(R.id.dlgBtnUpdate);
		button.setOnClickListener(new DialogButtonListener(Action.UPDATE, clocks, this, index));
		button = (Button)dialog.findViewById(R.id.dlgBtnCancel);
		button.setOnClickListener(new DialogButtonListener(Action.CANCEL, clocks, this, index));
		
		final ImageButton imageButton = (ImageButton)dialog.findViewById(R.id.backgroundImage);
		// The image button opens the picker; IMAGE does not use its index of 0.
		imageButton.setOnClickListener(new DialogButtonListener(Action.IMAGE, clocks, this, 0));
		Bitmap image = ImageUtils.decodeBitmap(ImageUtils.decodeBase64(clock.getBase64Image()));
		if (image == null) {
			// A clock with no stored image starts from the bundled default background.
			image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_background);	
		}
		setBackgroundImage(image);
		
		final CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.useBackgroundImage);
		checkBox.setChecked(clock.isUseImage());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				imageButton.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
			}
		});
		// The listener fires only on changes, so the starting unticked state is applied here.
		if (!checkBox.isChecked()) {
			imageButton.setVisibility(View.INVISIBLE);
		}
		
		dialog.show();
	}
	
	// sets a background image to the dialog
	public void setBackgroundImage(Bitmap image) {
		// Crops to a square, then scales to ClockConfig.imageSide, the size the clock views use. A
		// dialog must already be set, since getDialog() is used without a check.
		image = ImageUtils.cropToSquare(image);
		image = ImageUtils.scaleBitmap(image, ClockConfig.imageSide);
		
		getDialog().setBitmap(image);
		ImageButton imageButton = (ImageButton)getDialog().findViewById(R.id.backgroundImage);
		imageButton.setImageBitmap(image);
		// The plain image is set first and then overlaid, because drawTouchOverlay reads the
		// drawable just set; the dialog keeps the image without the touch icon.
		drawTouchOverlay(ImageUtils.getAppContext(), imageButton);
	}
	
	public void setDialog(ImageDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Shows an add dialog.
	 * 
	 * @param context
	 *        The dialog's context.
	 */
	public boolean showAddDialog(final Context context) {
		dialog = new ImageDialog(context);
		dialog.setContentView(R.layout.settings_dlg_add);

		List<String> items = new ArrayList<String>();
		for (ClockType type : ClockType.values()) {
			items.add(type.getDisplayName());
		}

		// fill the spinners
		Spinner spinner = (Spinner)dialog.findViewById(R.id.typeSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		
		spinner.setAdapter(adapter);

		final Spinner timeZoneSpinner = (Spinner)dialog.findViewById(R.id.timeZoneSpinner);

		String[] zones = TimeZone.getAvailableIDs();

		timeZoneSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, zones));

		// The add dialog preselects the device's default time zone.
		TimeZone zone = Calendar.getInstance().getTimeZone();
		List<String> lzones = Arrays.asList(zones);
		int selectedPosition = lzones.indexOf(zone.getID());
		if (selectedPosition >= 0) {
			timeZoneSpinner.setSelection(selectedPosition);
		}
		
		timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a zone copies its ID into the description field, replacing anything
				// typed there.
				String text = timeZoneSpinner.getItemAtPosition(position).toString();
				((EditText)dialog.findViewById(R.id.editText)).setText(text);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// register dialog button event handlers
		Button button = (Button)dialog.findViewById(R.id.dlgBtnCancel);
		button.setOnClickListener(new DialogButtonListener(Action.CANCEL, clocks, this, 0));
		button = (Button)dialog.findViewById(R.id.dlgBtnAdd);
		button.setOnClickListener(new DialogButtonListener(Action.ADD, clocks, this, 0));
		
		final ImageButton imageButton = (ImageButton)dialog.findViewById(R.id.backgroundImage);
		// The layout's own image is the starting background, so the button's drawable must be a
		// bitmap.
		Bitmap origin = ((BitmapDrawable)imageButton.getDrawable()).getBitmap();
		setBackgroundImage(origin);
		imageButton.setOnClickListener(new DialogButtonListener(Action.IMAGE, clocks, this, 0));
		
		final CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.useBackgroundImage);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				imageButton.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
			}
		});
		if (!checkBox.isChecked()) {
			imageButton.setVisibility(View.INVISIBLE);
		}
		
		dialog.show();
		return true;
	}

}
