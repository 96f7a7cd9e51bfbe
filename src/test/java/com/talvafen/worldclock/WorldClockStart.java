/*
 * The order of steps matters: the service's binder must be registered with the shadow application
 * before the activity is built, because onCreate calls bindService. The main looper is then idled
 * repeatedly so the connection, the posted rebuild and some ticks take effect before the window is
 * copied. The widget is hosted afterwards and given a fixed cell size, because nothing measures it
 * otherwise.
 */
package com.talvafen.worldclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.talvafen.worldclock.activity.WorldClockActivity;
import com.talvafen.worldclock.service.WorldClockService;
import com.talvafen.worldclock.widget.WorldClockWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, doing only what Android would: creates the bound service, starts
 * the launcher activity, hosts one widget, and writes what they show to target/screen.png and
 * target/widget.png. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldClockStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() alone builds the service; its onBind result is what bindService will hand to
        // the activity's connection.
        WorldClockService service = Robolectric.buildService(WorldClockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorldClockService.class), service.onBind(null));

        // setup() runs the activity through create, start, resume and becoming visible, so the
        // decor view is laid out before it is measured below.
        WorldClockActivity activity = Robolectric.buildActivity(WorldClockActivity.class).setup().get();
        // About two seconds of wall time in 100 ms steps; each idle runs work posted to the main
        // looper, such as the showClocks rebuild.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Android draws each view into its own display list, so the window is rendered as the GPU would.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The result callback is empty; the copy is completed by idling the main looper on the
        // next line.
        PixelCopy.request(activity.getWindow(), screen, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        save(screen, "target/screen.png");

        // Instantiates the provider, inflates the widget layout and returns the new widget's id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WorldClockWidgetProvider.class, R.layout.widget);
        // Runs any work posted while the widget was created before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The home screen gives the widget its cell size.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // 250 by 180 pixels, exact, standing in for the cell size a home screen would give.
        widget.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        // The widget is drawn straight into a software canvas, unlike the window, which goes
        // through PixelCopy.
        widget.draw(new Canvas(bitmap));
        save(bitmap, "target/widget.png");
    }

    /**
     * The path is relative to the working directory, so the target folder must already exist; PNG
     * is lossless, so the quality argument has no effect.
     */
    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
