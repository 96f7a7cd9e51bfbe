/*
 * Exercises WorldClockActivity under Robolectric against a bound WorldClockService. setUp saves
 * two clocks, an analog Tokyo and a digital Lima, before the service is created, then registers
 * its binder and starts the activity, so every test begins with two rows. Tests act through the
 * options menu, dialog buttons, row clicks and drag events. They check both the list on screen and
 * the store reloaded from disk, which proves the change was saved. Each action is followed by
 * idling the main looper so posted work such as the row rebuild has run.
 */
package com.talvafen.worldclock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvafen.worldclock.R;
import com.talvafen.worldclock.activity.view.AnalogClockView;
import com.talvafen.worldclock.activity.view.DigitalClockView;
import com.talvafen.worldclock.config.ClockConfig;
import com.talvafen.worldclock.config.ClockConfig.ClockType;
import com.talvafen.worldclock.config.ConfigStore;
import com.talvafen.worldclock.dialog.ImageDialog;
import com.talvafen.worldclock.service.WorldClockService;
import com.talvafen.worldclock.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldClockActivityTest {
    private Application app;
    private ServiceController<WorldClockService> service;
    private WorldClockActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Saved before the service is built, so these clocks are what the activity lists after
        // binding.
        ConfigStore saved = ConfigStore.load(app);
        saved.getClocks().add(clock(ClockType.ANALOG, "Tokyo", "Asia/Tokyo"));
        saved.getClocks().add(clock(ClockType.DIGITAL, "Lima", "America/Lima"));
        saved.save();
        // Android's part of binding: the service is created and its binder handed to bindService.
        service = Robolectric.buildService(WorldClockService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorldClockService.class), service.get().onBind(null));
        // Built only after the binder is registered, because onCreate binds immediately.
        activity = Robolectric.buildActivity(WorldClockActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Destroys the service after each test.
        service.destroy();
    }

    private static ClockConfig clock(ClockType type, String description, String zone) {
        ClockConfig clock = new ClockConfig();
        clock.setType(type);
        clock.setDescription(description);
        clock.setTimeZone(TimeZone.getTimeZone(zone));
        return clock;
    }

    /**
     * Runs everything posted to the main looper, including runOnUiThread rebuilds and dialog
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout list() {
        return (LinearLayout) activity.findViewById(R.id.clockList);
    }

    /**
     * Reads a fresh store from disk rather than the activity's in-memory one, so assertions on it
     * show that a save happened.
     */
    private List<ClockConfig> storedClocks() throws Exception {
        return ConfigStore.load(app).getClocks();
    }

    /**
     * The single menu item's title must be "Add clock"; selecting it lets the controller show the
     * add dialog, fetched as the latest dialog.
     */
    private ImageDialog openAddDialog() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Add clock", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        idle();
        return (ImageDialog) ShadowDialog.getLatestDialog();
    }

    private ImageDialog openEditDialog(int row) {
        // Clicking a row fires the ClockClickListener attached in showClocks, which opens the edit
        // dialog for that row.
        list().getChildAt(row).performClick();
        idle();
        return (ImageDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(ImageDialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void listsSavedClocksTickingInTheirZones() throws Exception {
        assertEquals(2, list().getChildCount());
        View tokyo = list().getChildAt(0);
        View lima = list().getChildAt(1);
        assertEquals("Tokyo", ((TextView) tokyo.findViewById(R.id.descrView)).getText().toString());
        assertTrue(tokyo.findViewById(R.id.clockView) instanceof AnalogClockView);
        DigitalClockView limaClock = (DigitalClockView) lima.findViewById(R.id.clockView);

        // Real time passes so the ticker can fire at least once; the idle then runs anything it
        // posted.
        Thread.sleep(2000);
        idle();
        // The row is drawn before its text is read, the same order ClockViewRulesTest uses.
        lima.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));

        String text = limaClock.getText().toString();
        // The hour has one or two digits and minutes and seconds have two, for example 9:05:07;
        // the hour must also match Lima's current hour.
        assertTrue(text, text.matches("\\d{1,2}:\\d\\d:\\d\\d"));
        int limaHour = Calendar.getInstance(TimeZone.getTimeZone("America/Lima")).get(Calendar.HOUR_OF_DAY);
        assertEquals(limaHour, Integer.parseInt(text.split(":")[0]));
    }

    @Test
    public void addsClockFromTheMenuDialog() throws Exception {
        ImageDialog dialog = openAddDialog();
        Spinner zones = (Spinner) dialog.findViewById(R.id.timeZoneSpinner);
        // The add dialog preselects the device's default zone.
        assertEquals(TimeZone.getDefault().getID(), zones.getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        // Assumes the spinner lists zones in the order of getAvailableIDs; choosing a zone fills
        // the description field with its id, as the next assertion shows.
        zones.setSelection(java.util.Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Europe/Paris"));
        idle();
        EditText text = (EditText) dialog.findViewById(R.id.editText);
        assertEquals("Europe/Paris", text.getText().toString());
        text.setText("Paris");

        click(dialog, R.id.dlgBtnAdd);

        assertFalse(dialog.isShowing());
        // Index 2 because the new clock is appended after the two from setUp.
        ClockConfig added = storedClocks().get(2);
        assertEquals(ClockType.DIGITAL, added.getType());
        assertEquals("Paris", added.getDescription());
        assertEquals("Europe/Paris", added.getTimeZone().getID());
        assertFalse(added.isUseImage());
        assertNull(added.getBase64Image());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void addWithoutTheServiceShowsNotReady() throws Exception {
        // Makes bindService fail, so the new activity never gets a binder and getConfigStore stays
        // null.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WorldClockService.class));
        activity = Robolectric.buildActivity(WorldClockActivity.class).setup().get();
        idle();
        assertNull(activity.getConfigStore());

        click(openAddDialog(), R.id.dlgBtnAdd);

        // Adding without a store shows the "not ready" toast and leaves the two saved clocks
        // untouched.
        assertEquals(app.getString(R.string.msg_notready), ShadowToast.getTextOfLatestToast());
        assertEquals(2, storedClocks().size());
    }

    @Test
    public void editsTheTappedClock() throws Exception {
        ImageDialog dialog = openEditDialog(0);
        EditText text = (EditText) dialog.findViewById(R.id.editText);
        assertEquals("Tokyo", text.getText().toString());
        Spinner zones = (Spinner) dialog.findViewById(R.id.timeZoneSpinner);
        // The edit dialog is prefilled from the tapped row's config: its label and zone.
        assertEquals("Asia/Tokyo", zones.getSelectedItem());

        text.setText("Osaka");
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        click(dialog, R.id.dlgBtnUpdate);

        ClockConfig edited = storedClocks().get(0);
        assertEquals("Osaka", edited.getDescription());
        assertEquals(ClockType.DIGITAL, edited.getType());
        // The zone is unchanged because its spinner was never touched.
        assertEquals("Asia/Tokyo", edited.getTimeZone().getID());
        // The row was rebuilt with the new type, proving the list was redrawn after the update.
        assertTrue(list().getChildAt(0).findViewById(R.id.clockView) instanceof DigitalClockView);
    }

    @Test
    public void deletesTheTappedClock() throws Exception {
        click(openEditDialog(0), R.id.dlgBtnDelete);

        assertEquals(1, storedClocks().size());
        assertEquals("Lima", storedClocks().get(0).getDescription());
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        ImageDialog add = openAddDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Nowhere");
        click(add, R.id.dlgBtnCancel);
        ImageDialog edit = openEditDialog(1);
        ((EditText) edit.findViewById(R.id.editText)).setText("Nowhere");
        click(edit, R.id.dlgBtnCancel);

        assertFalse(add.isShowing());
        assertFalse(edit.isShowing());
        // Checks the live store through the activity, so cancelling is shown to leave even the
        // in-memory configs unchanged.
        assertEquals(2, activity.getConfigStore().getClocks().size());
        assertEquals("Lima", activity.getConfigStore().getClocks().get(1).getDescription());
    }

    @Test
    public void pickedImageIsStoredAsBase64Png() throws Exception {
        ImageDialog dialog = openAddDialog();
        CheckBox useImage = (CheckBox) dialog.findViewById(R.id.useBackgroundImage);
        View imageButton = dialog.findViewById(R.id.backgroundImage);
        // The image button stays hidden until the checkbox is ticked.
        assertEquals(View.INVISIBLE, imageButton.getVisibility());
        useImage.setChecked(true);
        assertEquals(View.VISIBLE, imageButton.getVisibility());
        imageButton.performClick();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);

        // A wide picture: a blue strip at each side and red in the middle.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(picture);
        // Clips to x 50..250, so red fills the centred 200 by 200 square of the 300 by 200 picture
        // and blue is left only in the side strips.
        canvas.clipRect(50, 0, 250, 200);
        canvas.drawColor(Color.RED);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file's URI as the pick result; onActivityResult decodes it and hands the
        // bitmap to the controller.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        click(dialog, R.id.dlgBtnAdd);

        ClockConfig added = storedClocks().get(2);
        assertTrue(added.isUseImage());
        Bitmap stored = ImageUtils.decodeBitmap(ImageUtils.decodeBase64(added.getBase64Image()));
        // The stored image is imageSide pixels on each side; red in both opposite corners means
        // the blue strips were cropped away rather than scaled in.
        assertEquals(ClockConfig.imageSide, stored.getWidth());
        assertEquals(ClockConfig.imageSide, stored.getHeight());
        assertEquals(Color.RED, stored.getPixel(0, 0));
        assertEquals(Color.RED, stored.getPixel(ClockConfig.imageSide - 1, ClockConfig.imageSide - 1));
    }

    @Test
    public void droppingOnAnotherRowMovesTheClock() throws Exception {
        View target = list().getChildAt(1);
        // Drag-start and then drop on row 1, with local state 0, the position of the Tokyo row, as
        // if Tokyo were dragged onto Lima.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder()
                    .setAction(action).setLocalState(Integer.valueOf(0)).build());
        }
        idle();

        // Tokyo is now second in the saved list and the rebuilt screen shows Lima first.
        assertEquals("Tokyo", storedClocks().get(1).getDescription());
        assertEquals("Lima", ((TextView) list().getChildAt(0).findViewById(R.id.descrView)).getText().toString());
    }
}
