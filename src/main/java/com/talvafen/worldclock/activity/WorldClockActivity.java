/*
 * Shows the clocks of the service's shared ConfigStore as a vertical list of rows and keeps each
 * row's time current. onCreate binds WorldClockService; once the binder arrives the activity adds
 * itself as the binder's listener and registers with its ticker, so onConfigUpdated and tick start
 * being called. onConfigUpdated posts showClocks to the UI thread, which rebuilds every row from
 * the store and then publishes the new list in the volatile rows field that tick walks. Dialog
 * work goes through one EditDialogController, which also receives images picked through
 * onActivityResult. Until the binder arrives, getConfigStore returns null and the list stays
 * empty.
 */
package com.talvafen.worldclock.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.view.ClockDragListener;
import com.talvafen.worldclock.activity.view.ClockViewFactory;
import com.talvafen.worldclock.activity.view.ClockWidget;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ClockConfig.ClockType;
import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.config.ConfigStore;
import com.talvafen.worldclock.dialog.ClockClickListener;
import com.talvafen.worldclock.dialog.EditDialogController;
import com.talvafen.worldclock.service.Tickable;
import com.talvafen.worldclock.service.WorldClockService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main screen: one row per clock, each ticking in its own time zone.
 */
public class WorldClockActivity extends Activity implements ConfigHost, Tickable {
	/**
	 * Assigned in onCreate, so getInstance returns the most recently created activity, or null
	 * before any has been created.
	 */
	private static WorldClockActivity instance;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, which is why every use
	 * is guarded.
	 */
	private WorldClockService.ServiceBinder serviceBinder;
	private EditDialogController controller = new EditDialogController(this);
	// The rows on screen, each tagged with its ClockConfig. Replaced whole, so ticks can read it.
	private volatile List<View> rows = new ArrayList<View>();

	/**
	 * Binding is asynchronous, so the store and ticker only become reachable here, after onCreate
	 * has returned.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = (WorldClockService.ServiceBinder) service;
			serviceBinder.addListener(WorldClockActivity.this);
			// From this call on the ticker invokes tick, which updates whatever rows showClocks
			// last published.
			serviceBinder.getTicker().register(WorldClockActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
		}
	};

	// Starts a drag whose local state is the row's position.
	private View.OnLongClickListener dragStarter = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// The position is the row's index in the store's clock list, set by showClocks;
			// passing it as the drag's local state tells the drop target which clock to move, as
			// the activity test's drag case shows.
			Integer position = ((ClockWidget) view.findViewById(R.id.clockView)).getPosition();
			// Returns whether the drag started, which decides whether the long click counts as
			// consumed; no ClipData is sent, because only the local state is used.
			return view.startDrag(null, new View.DragShadowBuilder(view), position, 0);
		}
	};

	public static WorldClockActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		// BIND_AUTO_CREATE creates the service if needed; the rows are drawn later, when
		// onConfigUpdated arrives.
		bindService(new Intent(this, WorldClockService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before unbinding so the ticker and binder stop calling back into a destroyed
		// activity.
		if (serviceBinder != null) {
			serviceBinder.getTicker().unregister(this);
			serviceBinder.removeListener(this);
		}
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added, so onOptionsItemSelected treats any selection as "add".
		menu.add(R.string.menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return controller.showAddDialog(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the code the image-pick intent is started with, as the activity test
		// checks; a cancelled pick or missing data is ignored.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data that is not a decodable image, so only a real
				// bitmap reaches the controller.
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				if (image != null) {
					controller.setBackgroundImage(image);
				}
			} catch (IOException e) {
				Log.e("WorldClockActivity", "Failed to read the picked image.", e);
			}
		}
	}

	@Override
	public ConfigStore getConfigStore() {
		// Callers must handle null, which is what they get until the service is bound.
		return serviceBinder != null ? serviceBinder.getConfig() : null;
	}

	@Override
	public void refreshClocks() {
		if (serviceBinder != null) {
			serviceBinder.refresh();
		}
	}

	@Override
	public void onConfigUpdated() {
		// View changes must happen on the UI thread, and this callback is not guaranteed to arrive
		// there, so the rebuild is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showClocks();
			}
		});
	}

	private void showClocks() {
		LinearLayout list = (LinearLayout) findViewById(R.id.clockList);
		// The old rows are dropped first; with no store the list ends up empty and rows becomes an
		// empty list.
		list.removeAllViews();
		List<View> newRows = new ArrayList<View>();
		ConfigStore store = getConfigStore();
		if (store != null) {
			// i is both the store index and the widget position, so a drag's position always
			// points into this same list until the next rebuild.
			for (int i = 0; i < store.getClocks().size(); i++) {
				ClockConfig config = store.getClocks().get(i);
				// Any type other than DIGITAL, including a null type, gets an analog row.
				View row = config.getType() == ClockType.DIGITAL
						? ClockViewFactory.createDigitalItem(this, config)
						: ClockViewFactory.createAnalogItem(this, config);
				((ClockWidget) row.findViewById(R.id.clockView)).setPosition(i);
				// The tag carries the config that tick reads the time zone from.
				row.setTag(config);
				row.setOnClickListener(new ClockClickListener(this, controller));
				row.setOnDragListener(new ClockDragListener(this));
				row.setOnLongClickListener(dragStarter);
				list.addView(row);
				newRows.add(row);
			}
		}
		// Assigned only after every row is built, so tick never sees a half-built list.
		rows = newRows;
	}

	@Override
	public void tick() {
		// The volatile field is read once, so a rebuild during this loop does not affect the rows
		// being updated.
		for (View row : rows) {
			ClockConfig config = (ClockConfig) row.getTag();
			((ClockWidget) row.findViewById(R.id.clockView)).setTime(Calendar.getInstance(config.getTimeZone()));
		}
	}
}
