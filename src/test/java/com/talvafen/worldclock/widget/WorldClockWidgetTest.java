/*
 * Robolectric tests of the home-screen clock widget, driven through WidgetManager and
 * WorldClockService. Each test starts with two saved clocks (Tokyo, Lima) and the top position at
 * 1, and with a service whose binder is what bindService returns. Tests add a widget through the
 * shadow AppWidgetManager and idle the main looper so that queued binding and redraw work runs.
 * They then read the inflated views, the stored config or the shadow alarms. The service
 * controller field is shared and can be replaced mid-test, so tearDown always destroys whichever
 * one is current.
 */
package com.talvafen.worldclock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.WorldClockActivity;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ConfigHost;
import com.talvafen.worldclock.config.ConfigStore;
import com.talvafen.worldclock.service.Ticker;
import com.talvafen.worldclock.service.WorldClockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WorldClockWidgetTest {
    private Application app;
    private ServiceController<WorldClockService> service;

    @Before
    public void setUp() throws Exception {
        // WidgetManager is a process-wide singleton: each test starts as a new process would.
        for (String name : new String[] {"instance", "serviceBinder"}) {
            Field field = WidgetManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The first null is the receiver, which static fields ignore, so both statics are
            // cleared before the widget code runs.
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // These clocks are saved before the service is created, and the tests read them back
        // through the service's config: index 0 is Tokyo and index 1 is Lima.
        ConfigStore saved = ConfigStore.load(app);
        saved.getClocks().add(clock("Tokyo", "Asia/Tokyo"));
        saved.getClocks().add(clock("Lima", "America/Lima"));
        saved.getTopClockPosition().set(1);
        saved.save();
        service = startService();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Android's part: creates the service and hands its binder to whoever binds it. */
    private ServiceController<WorldClockService> startService() {
        // Robolectric hands this binder to any bindService call for the component, so the widget
        // binds the service created here.
        ServiceController<WorldClockService> started = Robolectric.buildService(WorldClockService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorldClockService.class), started.get().onBind(null));
        return started;
    }

    private static ClockConfig clock(String description, String zone) {
        ClockConfig clock = new ClockConfig();
        clock.setDescription(description);
        clock.setTimeZone(TimeZone.getTimeZone(zone));
        return clock;
    }

    /**
     * Runs tasks queued on the main looper, such as service connection callbacks and widget
     * redraws; until then the widget shows no rows.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorldClockService.ServiceBinder binder() {
        return (WorldClockService.ServiceBinder) service.get().onBind(null);
    }

    private int addWidget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(WorldClockWidgetProvider.class, R.layout.widget);
    }

    private View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private ViewGroup rows(int id) {
        // Holds one child per displayed clock, so child 0 is the clock at the top position, not
        // list index 0.
        return (ViewGroup) widget(id).findViewById(R.id.appwidget_nested_layout);
    }

    private String text(int id, int row, int viewId) {
        return ((TextView) rows(id).getChildAt(row).findViewById(viewId)).getText().toString();
    }

    private void click(int id, int viewId) {
        widget(id).findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void listsClocksFromTheTopPositionAndOpensTheApp() {
        int id = addWidget();
        // Nothing is drawn until the queued binding runs.
        assertEquals(0, rows(id).getChildCount());

        idle();

        // With two clocks and the top at 1, only Lima (index 1) is shown.
        assertEquals(1, rows(id).getChildCount());
        assertEquals("Lima", text(id, 0, R.id.wc_widget_descr));
        Calendar lima = Calendar.getInstance(TimeZone.getTimeZone("America/Lima"));
        // The expected hour is unpadded, e.g. 9 gives "9:\d\d", so a rendered "09:15" would fail.
        assertTrue(text(id, 0, R.id.wc_widget_tinme).matches(lima.get(Calendar.HOUR_OF_DAY) + ":\\d\\d"));
        // Up shows because a clock lies above position 1, and down hides because Lima is the last
        // clock.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.wc_widget_up).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.wc_widget_down).getVisibility());

        // The click handler is on the whole rows container, not on one row.
        rows(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WorldClockActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void arrowsScrollTheListAndSaveTheTopPosition() throws Exception {
        ConfigStore store = binder().getConfig();
        // Adds seven clocks (i = 2..8) to the service's live config without saving, for nine
        // clocks at indices 0 to 8.
        for (int i = 2; i < 9; i++) {
            store.getClocks().add(clock("Clock " + i, "UTC"));
        }
        store.getTopClockPosition().set(0);
        int id = addWidget();
        idle();
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.wc_widget_up).getVisibility());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.wc_widget_down).getVisibility());

        click(id, R.id.wc_widget_down);
        // A fresh load from storage shows that the down arrow both moved the top from 0 to 1 and
        // saved it.
        assertEquals(1, ConfigStore.load(app).getTopClockPosition().get());
        assertEquals("Lima", text(id, 0, R.id.wc_widget_descr));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.wc_widget_up).getVisibility());

        click(id, R.id.wc_widget_up);
        assertEquals(0, ConfigStore.load(app).getTopClockPosition().get());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.wc_widget_up).getVisibility());

        // With the last clock at the top there is nothing below it.
        store.getTopClockPosition().set(8);
        // Setting the position alone draws nothing; refresh redraws with the last index (8) at the
        // top.
        binder().refresh();
        idle();
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.wc_widget_down).getVisibility());
    }

    @Test
    public void eachTickUpdatesTheWidget() throws Exception {
        int id = addWidget();
        idle();
        // Renames clock 1, which is the top row, without calling refresh, so only a tick can
        // redraw it.
        binder().getConfig().getClocks().get(1).setDescription("Cusco");

        // Real time passes so that the ticker's own thread ticks at least once; the redraw it
        // queues runs at the idle below.
        Thread.sleep(2000);
        idle();

        assertEquals("Cusco", text(id, 0, R.id.wc_widget_descr));
    }

    @Test
    public void keepAliveRebindsReregistersAndSchedulesTheNextAlarm() throws Exception {
        addWidget();
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Adding the widget scheduled this RTC alarm; it is kept so it can be fired after the
        // service is replaced.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        WidgetManager manager = WidgetManager.getInstance(app);

        // The binding is lost and Android starts the service anew.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(app, WorldClockService.class));
        }
        service.destroy();
        service = startService();
        // On disconnect the manager dropped its config, so this value shows whether the alarm
        // brings it back.
        assertNull(manager.getConfigStore());
        // Firing the alarm makes the manager bind the new service, register with its ticker and
        // take its config.
        alarms.fireAlarm(alarm);
        idle();
        assertTrue(binder().getTicker().isRegistered(manager));
        assertSame(binder().getConfig(), manager.getConfigStore());

        // The ticker dropped the manager after a failed tick.
        binder().getTicker().unregister(manager);
        // The alarm re-registers the manager even when the service binding still stands.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertTrue(binder().getTicker().isRegistered(manager));
        // Exactly one alarm is pending after two firings, and it lies in the future, so each
        // firing replaces the next alarm rather than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void screenOffStopsTheTickerAndScreenOnStartsIt() throws Exception {
        addWidget();
        idle();
        Ticker ticker = binder().getTicker();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The ticker's thread ends after its current sleep.
        for (int i = 0; i < 30 && ticker.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ticker.isRunning());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen-on starts the ticker again at once, so no polling is needed.
        assertTrue(ticker.isRunning());
    }

    @Test
    public void refreshSavesAndTellsEveryListener() throws Exception {
        final AtomicInteger redraws = new AtomicInteger();
        // A bare listener with no config and no-op refreshClocks, so only onConfigUpdated calls
        // are counted.
        binder().addListener(new ConfigHost() {
            public ConfigStore getConfigStore() {
                return null;
            }

            public void refreshClocks() {
            }

            public void onConfigUpdated() {
                redraws.incrementAndGet();
            }
        });
        int id = addWidget();
        idle();
        binder().getConfig().getClocks().add(clock("Oslo", "Europe/Oslo"));

        binder().refresh();
        idle();

        // Two onConfigUpdated calls reach this listener between its registration and this point,
        // the refresh among them.
        assertEquals(2, redraws.get());
        // Oslo follows Tokyo and Lima, and reading it through a fresh load shows that refresh
        // saved the config.
        assertEquals("Oslo", ConfigStore.load(app).getClocks().get(2).getDescription());
        // With the top at 1, Lima is row 0 and Oslo is row 1.
        assertEquals("Oslo", text(id, 1, R.id.wc_widget_descr));
    }
}
