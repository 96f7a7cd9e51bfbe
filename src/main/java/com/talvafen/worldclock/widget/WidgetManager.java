/*
 * Keeps the home-screen widgets refreshing by binding to WorldClockService, registering as both
 * config listener and ticker client, and turning each tick or config change into an update
 * broadcast to WorldClockWidgetProvider. A single instance is created through getInstance. That
 * call also schedules a repeating keep-alive alarm, binds when the binding is missing or the
 * ticker is idle, and registers for screen on and off broadcasts. Screen off stops the ticker,
 * while screen on and each keep-alive rebind if needed and push an update. The binder sits in a
 * static field guarded by a shared lock.
 */
package com.talvafen.worldclock.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.config.ConfigStore;
import com.talvafen.worldclock.service.Tickable;
import com.talvafen.worldclock.service.WorldClockService;
import com.talvafen.worldclock.util.ImageUtils;

import java.util.Arrays;
import java.util.Calendar;

public class WidgetManager extends BroadcastReceiver implements ConfigHost, Tickable{
	private static WidgetManager instance;
	/**
	 * Shared binding to the service; null until onServiceConnected and again after unbindService.
	 */
	private static WorldClockService.ServiceBinder serviceBinder;
	private static Object lock = new Object();
	/**
	 * Set once the screen receiver is registered, so getInstance registers it only once.
	 */
	private boolean registered;
	
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("WorldClockWidgetManager", "in onServiceConnected.");
			synchronized (lock) {
				// Checked again under the lock because another connection may already have
				// completed; if so, this one is ignored.
				if (needsBinding()) {
					WidgetManager.serviceBinder = (WorldClockService.ServiceBinder)service;
					WidgetManager.serviceBinder.addListener(instance);
					WidgetManager.serviceBinder.getTicker().register(instance);
					// Starting restarts the ticker after a screen-off stop once its old thread has
					// ended, and does nothing while it runs.
					WidgetManager.serviceBinder.getTicker().start();
				}
			}
			// The update is sent even when binding was skipped, so the widgets redraw on every
			// connection.
			sendUpdate(getAppContext());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("WorldClockWidgetManager", "in onServiceDisconnected.");
			unbindService();
		}
	};
	
	private WidgetManager() {
	}
	
	public static synchronized WidgetManager getInstance(Context context) {
		if (instance == null) {
			instance = new WidgetManager();
			// The alarm is scheduled only when the instance is first created; after that,
			// keepAlive reschedules it.
			instance.scheduleKeepAlive(context);
		}
		
		if (instance.needsBinding()) {
			instance.bindService(context);
		}
		
		if (!instance.isRegistered()) {
			instance.registerScreenReceiver(context);
		}
		
		return instance;
	}
	
	
	private void registerScreenReceiver(Context context) {
		Log.d("WorldClockWidgetManager", "in registerForScreenOnOff. context:" + context);
		
		if (context != null) {
			IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			context.getApplicationContext().registerReceiver(this, screenIntentFilter);
			registered = true;
		}
	}

	
	private void bindService(Context context) {
		synchronized (lock) {
			Log.d("WorldClockWidgetManager", "in bindToService. context:" + context);
			
			if (context != null && needsBinding()) {
				// If the binder is still alive, only the ticker is restarted, which avoids a
				// second bindService.
				if (serviceBinder != null && serviceBinder.pingBinder() && serviceBinder.isBinderAlive()
						&& serviceBinder.getTicker() != null) {
					serviceBinder.getTicker().start();
				} else {
					Intent intent = new Intent(context.getApplicationContext(),
							WorldClockService.class);
					// BIND_AUTO_CREATE starts the service if needed, and the binder arrives later
					// in onServiceConnected.
					context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private boolean isRegistered() {
		return registered;
	}
	
	private void unbindService() {
		// Both registrations are dropped before the field is cleared, so the next connection
		// starts clean.
		if (WidgetManager.serviceBinder != null) {
			WidgetManager.serviceBinder.getTicker().unregister(this);
			WidgetManager.serviceBinder.removeListener(this);
			WidgetManager.serviceBinder = null;
		}
	}
	
	private void scheduleKeepAlive(Context context) {
		// Skipped when neither activity nor service exists yet, which leaves no alarm set.
		if (ImageUtils.getAppContext() != null) {
			AlarmManager alarmManager = (AlarmManager) ImageUtils.getAppContext().getSystemService(Context.ALARM_SERVICE);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, 60);
			// First fires 60 seconds from now, then every 60000 ms; RTC does not wake a sleeping
			// device.
			alarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), 1000 * 60, createKeepAlivePendingIntent(context));
		}
	}
	
	private PendingIntent createKeepAlivePendingIntent(Context context) {
		Intent intent = new Intent(ImageUtils.getAppContext(), WorldClockWidgetProvider.class);
		intent.setAction("com.talvafen.worldclock.widget.KEEP_ALIVE");
		// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each call, so
		// each new alarm replaces the previous one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private boolean needsBinding() {
		synchronized (lock) {
			// True when any link in the chain is missing: binder, live binder, ticker or running
			// thread. So a stopped ticker alone triggers rebinding.
			return (serviceBinder == null || !serviceBinder.pingBinder() || !serviceBinder.isBinderAlive()
					|| serviceBinder.getTicker() == null || !serviceBinder.getTicker().isRunning());
		}
	}
	
	private Context getAppContext() {
		return ImageUtils.getAppContext();
	}
		
	@Override
	public void tick() {
		sendUpdate(getAppContext());	
	}
	
	public void sendUpdate(Context context) {
		int widgetIDs[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,  WorldClockWidgetProvider.class));
		Log.d("WorldClockWidgetManager", "in sendUpdate. widgetIDs: " + Arrays.toString(widgetIDs));
		// When no widgets are placed, no broadcast is sent.
		if (widgetIDs != null && widgetIDs.length > 0) {
			Intent updateIntent = new Intent(context, WorldClockWidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs);
			context.sendBroadcast(updateIntent);
		}
	}
	
	public void keepAlive(Context context) {
		if (needsBinding()) {
			bindService(context);
		}
		// Registers again in case the ticker dropped this listener after one of its ticks threw.
		if (serviceBinder != null && serviceBinder.getTicker() != null && !serviceBinder.getTicker().isRegistered(getInstance(context))) {
			serviceBinder.getTicker().register(getInstance(context));
		}
		sendUpdate(context);
		// Rescheduling replaces the existing alarm and moves the next firing another 60 seconds
		// out.
		scheduleKeepAlive(context);
	}

	@Override
	public void onConfigUpdated() {
		Log.d("WorldClockWidgetManager", "in onConfigUpdated");
		sendUpdate(getAppContext());
	}

	@Override
	public ConfigStore getConfigStore() {
		if (serviceBinder != null) {
			return serviceBinder.getConfig();
		}
		return null;
	}

	@Override
	public void refreshClocks() {
		if (serviceBinder != null) {
			serviceBinder.refresh();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (needsBinding()) {
				bindService(context);
			}
			sendUpdate(context);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// Only the ticking stops; the binding stays, so screen on can restart the ticker
			// without rebinding.
			if (serviceBinder != null && serviceBinder.getTicker() != null) {
				serviceBinder.getTicker().stop();
			}
		}
	}
}
