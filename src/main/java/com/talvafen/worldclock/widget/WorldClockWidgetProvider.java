/*
 * Draws the world clock widget. For each widget id it fills one row per clock from the stored
 * config, starting at the top clock position, and shows up and down buttons that scroll that
 * position. Button clicks return as broadcasts to this provider, which moves the position by one
 * and asks the manager to refresh; that leads to a fresh update broadcast. When no view can be
 * built or drawing fails, it falls back to the manager's keep-alive to rebind the service. It
 * reaches the service only through WidgetManager.
 */
package com.talvafen.worldclock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.WorldClockActivity;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ConfigStore;

import java.util.Calendar;

public class WorldClockWidgetProvider extends AppWidgetProvider {
	/**
	 * Cached per provider object; Android may create a new provider for each broadcast, and
	 * getInstance is then called again.
	 */
	private WidgetManager widgetManager;
	
	private PendingIntent buildActionIntent(Context context, String action) {
		Intent intent = new Intent(context, this.getClass());
		intent.setAction(action);
		// The intents differ only in action, which is enough for up and down to get distinct
		// PendingIntents.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	private WidgetManager getWidgetManager(Context context) {
		if (widgetManager == null) {
			widgetManager = WidgetManager.getInstance(context);
		}
		return widgetManager;
	}
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		RemoteViews updateViews = null;
		try {
			if (context != null && context.getPackageName() != null
					&& context.getPackageName().length() > 0) {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

				// Null while the service is unbound; the widget then shows the empty layout.
				ConfigStore config = getWidgetManager(context).getConfigStore();
				if (config != null) {
					// Down shows only with more than 8 clocks and the top not yet on the last one:
					// with 10 clocks and top 9 it is hidden.
					if (config.getClocks().size() > 8
							&& config.getTopClockPosition().get() + 1 < config
									.getClocks().size()) {
						updateViews.setViewVisibility(R.id.wc_widget_down,
								View.VISIBLE);
						updateViews.setOnClickPendingIntent(
								R.id.wc_widget_down,
								buildActionIntent(context,
										"com.talvafen.worldclock.widget.CLICK_DOWN"));
					} else {
						updateViews.setViewVisibility(R.id.wc_widget_down,
								View.INVISIBLE);
					}

					// Up is hidden at position 0, so the view never scrolls above the first clock.
					if (config.getTopClockPosition().get() <= 0) {
						updateViews.setViewVisibility(R.id.wc_widget_up,
								View.INVISIBLE);
					} else {
						// Configure the widget up button
						updateViews.setViewVisibility(R.id.wc_widget_up,
								View.VISIBLE);
						updateViews
								.setOnClickPendingIntent(
										R.id.wc_widget_up,
										buildActionIntent(context,
												"com.talvafen.worldclock.widget.CLICK_UP"));
					}

					// Configure the application launch button
					updateViews.setOnClickPendingIntent(
							R.id.appwidget_nested_layout, PendingIntent
									.getActivity(context, 0, new Intent(
											context, WorldClockActivity.class),
											0));

					// Clearing first keeps rows from earlier updates from piling up.
					updateViews.removeAllViews(R.id.appwidget_nested_layout);

					// Rows run from the top position to the last clock; the layout decides how
					// many are visible.
					for (int i = config.getTopClockPosition().get(); i < config
							.getClocks().size(); i++) {
						ClockConfig clockConfig = config.getClocks().get(i);
						String description = clockConfig.getDescription();
						Calendar localCal = Calendar.getInstance(clockConfig
								.getTimeZone());
						String hours = String.valueOf(localCal
								.get(Calendar.HOUR_OF_DAY));
						String minutes = String.valueOf(localCal
								.get(Calendar.MINUTE));
						// Minutes are zero-padded but hours are not, giving 7:05 and 14:30.
						minutes = (minutes.length() < 2) ? "0" + minutes
								: minutes;
						String time = hours + ":" + minutes;

						RemoteViews rv = new RemoteViews(
								context.getPackageName(),
								R.layout.widget_nested);
						rv.setTextViewText(R.id.wc_widget_descr, description);
						rv.setTextViewText(R.id.wc_widget_tinme, time);
						updateViews.addView(R.id.appwidget_nested_layout, rv);
					}

				}
			}
		} catch (Throwable t) {
			Log.e("WorldClockWidget", "in doUpdateAppWidget: " + this
					+ ". appWidgetId: " + appWidgetId + ", PackageName:"
					+ context.getPackageName() + ", R.layout.widget:"
					+ R.layout.widget, t);
			keepAlive(context);
		} finally {
			// If the error came after the views were created, the partly filled views are still
			// shown; with no views, keepAlive runs here as well.
			if (updateViews != null) {
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			} else {
				keepAlive(context);
			}
		}
	}

	private void keepAlive(Context context) {
		getWidgetManager(context).keepAlive(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WorldClockWidget", "in onReceive. action: " + intent.getAction());
		ConfigStore config = null;
		String action = intent.getAction();
		// The keep-alive needs no config; it rebinds and updates through the manager.
		if ("com.talvafen.worldclock.widget.KEEP_ALIVE".equals(action)) {
			keepAlive(context);
		} else {
			config = getWidgetManager(context).getConfigStore();
			if (config != null) {
				if ("com.talvafen.worldclock.widget.CLICK_DOWN".equals(action)) {
					// The position stays below the clock count, so with 3 clocks it stops at 2;
					// refresh runs even when it did not move.
					if (config.getTopClockPosition().get() + 1 < config.getClocks().size()) {
						config.getTopClockPosition().set(config.getTopClockPosition().get() + 1);
					}
					// refreshClocks saves the config and notifies the listeners, including the
					// manager, whose update broadcast redraws the widget.
					getWidgetManager(context).refreshClocks();
				} else if ("com.talvafen.worldclock.widget.CLICK_UP".equals(action)) {
					if (config.getTopClockPosition().get() > 0) {
						config.getTopClockPosition().set(config.getTopClockPosition().get() - 1);
					}
					getWidgetManager(context).refreshClocks();
				}
			}
		}
		// The base class dispatches standard widget actions, such as the update broadcast, to
		// onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// iterate over the ids and update each entry
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Each widget is drawn on its own; updateWidget catches its own errors, so one failure
			// does not stop the rest.
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}
}
