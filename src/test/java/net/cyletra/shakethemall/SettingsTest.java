/*
 * Each test opens ShakeSettings as a fresh activity and acts on its preferences through click and
 * closeSeekBar, which idle the main looper so queued dialog and click work runs. It then checks
 * the result in the same SharedPreferences file the wallpaper reads. Dialogs opened by a click are
 * found through ShadowDialog. Activities started for a result are found through ShadowActivity,
 * and the test hands their results back itself. Calibration runs against MicrophoneShadow, whose
 * static level and busy flag outlive each test.
 */
package net.cyletra.shakethemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen, ShakeSettings, as a person uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(ShakeThemAll.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	private ShakeSettings settings;

	/**
	 * Only orientation and an accelerometer are present, with no light sensor, so the light
	 * setting is disabled on this screen.
	 */
	@Before
	public void setUp() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Card skins written by the skin test sit in the shared card folder, so they are removed once
	 * all tests here have run.
	 */
	@AfterClass
	public static void removeCardSkins() {
		WallpaperTest.removeCardSkins();
	}

	@Test
	public void screenShowsStoredValuesAndWhatCanBeSet() {
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 35).putInt(ShakeSettings.DROIDS_SIZE_KEY, 70)
				.putInt(ShakeSettings.GRAVITY_FACTOR_KEY, 35).putInt(ShakeSettings.TOUCH_FACTOR_KEY, 0)
				.putInt(ShakeSettings.LIGHT_FACTOR_KEY, 50).putInt(ShakeSettings.SOUND_CALIBRATION_KEY, 42).commit();
		open();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
			titles.add(settings.getPreferenceScreen().getPreference(i).getTitle().toString());
		assertEquals(Arrays.asList("Presets", "Choose a preset", "General", "Background", "Sensors"), titles);
		assertEquals("35", summary(ShakeSettings.NB_DROIDS_KEY));
		assertEquals("70%", summary(ShakeSettings.DROIDS_SIZE_KEY));
		assertEquals("Factor: 35%", summary(ShakeSettings.GRAVITY_FACTOR_KEY));
		assertEquals("disabled", summary(ShakeSettings.TOUCH_FACTOR_KEY));
		assertEquals("Ambient level: 42dB", summary(ShakeSettings.SOUND_CALIBRATION_KEY));
		// This device has no light sensor.
		assertFalse(pref(ShakeSettings.LIGHT_FACTOR_KEY).isEnabled());
		// The stored 50 has been overwritten with 0 because the device lacks a light sensor.
		assertEquals(0, prefs.getInt(ShakeSettings.LIGHT_FACTOR_KEY, -1));
		assertEquals("disabled", summary(ShakeSettings.LIGHT_FACTOR_KEY));
		assertTrue(pref(ShakeSettings.GRAVITY_FACTOR_KEY).isEnabled());
		assertTrue(pref(ShakeSettings.BACKGROUND_COLOR_KEY).isEnabled());
		assertFalse(pref(ShakeSettings.BACKGROUND_IMAGE_KEY).isEnabled());
		// Switching the background type to a picture swaps which of the colour and image entries
		// is enabled, without reopening the screen.
		prefs.edit().putString(ShakeSettings.BACKGROUND_TYPE_KEY, "1").commit();
		assertFalse(pref(ShakeSettings.BACKGROUND_COLOR_KEY).isEnabled());
		assertTrue(pref(ShakeSettings.BACKGROUND_IMAGE_KEY).isEnabled());
	}

	@Test
	public void presetWritesItsValuesAndNoneBelowOne() {
		open();
		((ListPreference) pref(ShakeSettings.PRESET_KEY)).setValue("3");
		// Preset 3 writes 15 droids and a light factor of 50 even without a light sensor, and the
		// summaries follow.
		assertEquals(15, prefs.getInt(ShakeSettings.NB_DROIDS_KEY, 0));
		assertEquals(50, prefs.getInt(ShakeSettings.LIGHT_FACTOR_KEY, 0));
		assertEquals("15", summary(ShakeSettings.NB_DROIDS_KEY));
		assertEquals("Factor: 50%", summary(ShakeSettings.ACCELERATION_FACTOR_KEY));
		((ListPreference) pref(ShakeSettings.PRESET_KEY)).setValue("0");
		// Preset 0 leaves the count at the 15 written by preset 3.
		assertEquals(15, prefs.getInt(ShakeSettings.NB_DROIDS_KEY, 0));
	}

	@Test
	public void seekBarDialogStoresItsValueOnOkOnly() {
		open();
		closeSeekBar(ShakeSettings.NB_DROIDS_KEY, 20, AlertDialog.BUTTON_POSITIVE);
		assertEquals(20, prefs.getInt(ShakeSettings.NB_DROIDS_KEY, 0));
		assertEquals("20", summary(ShakeSettings.NB_DROIDS_KEY));
		// A progress of 0 is stored as NB_DROIDS_MIN, not as 0.
		closeSeekBar(ShakeSettings.NB_DROIDS_KEY, 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ShakeSettings.NB_DROIDS_MIN, prefs.getInt(ShakeSettings.NB_DROIDS_KEY, 0));
		// Cancel stores nothing.
		closeSeekBar(ShakeSettings.NB_DROIDS_KEY, 25, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ShakeSettings.NB_DROIDS_MIN, prefs.getInt(ShakeSettings.NB_DROIDS_KEY, 0));
		closeSeekBar(ShakeSettings.SOUND_FACTOR_KEY, 30, AlertDialog.BUTTON_POSITIVE);
		assertEquals(30, prefs.getInt(ShakeSettings.SOUND_FACTOR_KEY, 0));
		// The last dialog opened is the sound factor's, titled Sound.
		assertEquals("Sound", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void calibrationStoresTheMeasuredAmbientLevelAndReleasesTheMicrophone() {
		// Earlier tests may have left recorders in the shared set, so it is emptied before
		// releases are counted.
		MicrophoneShadow.open.clear();
		MicrophoneShadow.level = 4200;
		open();
		AlertDialog dialog = (AlertDialog) click(ShakeSettings.SOUND_CALIBRATION_KEY);
		ProgressBar progress = find(dialog.getWindow().getDecorView(), ProgressBar.class).get(0);
		// Each MicrophoneShadow read lasts size/8 milliseconds, so the 100 reads take real time.
		// The main looper is idled on every poll because, under Robolectric, work queued on it
		// runs only when the test idles it.
		WallpaperTest.until("100 reads", () -> {
			shadowOf(Looper.getMainLooper()).idle();
			return progress.getProgress() == 100;
		});
		List<String> texts = new ArrayList<>();
		for (TextView text : find(dialog.getWindow().getDecorView(), TextView.class))
			texts.add(text.getText().toString());
		// A steady level of 4200 shows as 42dB, the figure stored below once OK is pressed.
		assertTrue(texts.containsAll(Arrays.asList("Ambient level: 42dB", "Calibration done")));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, prefs.getInt(ShakeSettings.SOUND_CALIBRATION_KEY, 0));
		WallpaperTest.until("microphone released", SettingsTest::microphoneFree);
		// In a silent room every read restarts the recorder.
		MicrophoneShadow.level = 0;
		dialog = (AlertDialog) click(ShakeSettings.SOUND_CALIBRATION_KEY);
		// Gives the silent calibration 200 ms of reads before it is cancelled.
		WallpaperTest.sleep(200);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WallpaperTest.until("microphone released after a silent room", SettingsTest::microphoneFree);
		// Closed while another app holds the microphone.
		MicrophoneShadow.busy = true;
		((AlertDialog) click(ShakeSettings.SOUND_CALIBRATION_KEY)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WallpaperTest.until("calibration ended while the microphone is busy", SettingsTest::microphoneFree);
		// The busy flag is shared static state, so it is cleared for later tests.
		MicrophoneShadow.busy = false;
	}

	@Test
	public void colorDialogStoresTheTouchedColorOrTheDefault() {
		open();
		ViewGroup layout = (ViewGroup) ((ViewGroup) click(ShakeSettings.BACKGROUND_COLOR_KEY)
				.findViewById(android.R.id.content)).getChildAt(0);
		// Child 0 is the colour view, child 1 the confirm button and child 2 the default button,
		// in the order ColorPickerDialog adds them.
		View chooser = layout.getChildAt(0);
		// Pixel (10, 330) lies in the strip below the 300-pixel-high chooser, which shows the
		// current choice; with no colour stored it starts at the default.
		assertEquals(ShakeSettings.BACKGROUND_COLOR_DEFAULT, shot(chooser).getPixel(10, 330));
		chooser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		Bitmap shot = shot(chooser);
		// The touch picks the colour under it, because the chooser bitmap and the touch both use
		// colorAt.
		assertEquals(shot.getPixel(100, 100), shot.getPixel(10, 330));
		// Confirm stores the picked colour.
		layout.getChildAt(1).performClick();
		assertEquals(shot.getPixel(100, 100), prefs.getInt(ShakeSettings.BACKGROUND_COLOR_KEY, 0));

		prefs.edit().putInt(ShakeSettings.DROIDS_COLOR_KEY, 0xFF123456).commit();
		layout = (ViewGroup) ((ViewGroup) click(ShakeSettings.DROIDS_COLOR_KEY)
				.findViewById(android.R.id.content)).getChildAt(0);
		// The default button stores the default even though another colour was stored.
		layout.getChildAt(2).performClick();
		assertEquals(ShakeSettings.DROIDS_COLOR_DEFAULT, prefs.getInt(ShakeSettings.DROIDS_COLOR_KEY, 0));
	}

	@Test
	public void skinChosenInTheListIsStoredAndBackChangesNothing() throws IOException {
		WallpaperTest.cardSkin("Card skin", 0xFF00FF00, "body", "left_arm", "right_arm", "leg");
		// This skin lacks its leg picture and must not be listed.
		WallpaperTest.cardSkin("Broken skin", 0xFF00FF00, "body", "left_arm", "right_arm");
		open();
		click(ShakeSettings.DROIDS_TYPE_KEY);
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// Request code 2 marks the skin chooser; the gallery uses 1.
		assertEquals(2, started.requestCode);
		SkinList list = Robolectric.buildActivity(SkinList.class, started.intent).setup().get();
		ListAdapter skins = list.getListView().getAdapter();
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < skins.getCount(); i++)
			names.add(skins.getItem(i));
		assertEquals(Arrays.asList("Default", "Big Daddy", "Kratos", "Megaman", "Metroid", "Ryu", "Sack Boy",
				"Vault Boy", "Card skin"), names);
		// Position 2 is Kratos, after Default and Big Daddy.
		list.getListView().performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Robolectric does not deliver the result by itself, so it is handed to ShakeSettings as
		// the system would.
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("Kratos", prefs.getString(ShakeSettings.DROIDS_TYPE_KEY, null));
		assertEquals("Kratos", summary(ShakeSettings.DROIDS_TYPE_KEY));
		// With a skin other than the default chosen, the droid colour entry is disabled.
		assertFalse(pref(ShakeSettings.DROIDS_COLOR_KEY).isEnabled());

		list = Robolectric.buildActivity(SkinList.class, started.intent).setup().get();
		// Back cancels the list, and a cancelled result leaves the stored skin as it was.
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Kratos", prefs.getString(ShakeSettings.DROIDS_TYPE_KEY, null));
	}

	@Test
	public void galleryPickStoresThePictureUri() {
		// The image entry is only enabled for the picture background type, and a disabled
		// preference ignores clicks, so the type is set first.
		prefs.edit().putString(ShakeSettings.BACKGROUND_TYPE_KEY, "1").commit();
		open();
		click(ShakeSettings.BACKGROUND_IMAGE_KEY);
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(1, started.requestCode);
		// The picked URI is stored unchanged as a string.
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("content://media/external/images/media/7",
				prefs.getString(ShakeSettings.BACKGROUND_IMAGE_KEY, null));
	}

	/**
	 * Whether no calibration runs and every recorder is released.
	 */
	private static boolean microphoneFree() {
		// SoundCalibrationEngine is a thread, so finding one among all live threads means a
		// calibration still runs.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof SoundCalibrationEngine)
				&& MicrophoneShadow.open.isEmpty();
	}

	private void open() {
		// setup() takes the activity through create, start, resume and visible.
		settings = Robolectric.buildActivity(ShakeSettings.class).setup().get();
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	private String summary(String key) {
		return pref(key).getSummary().toString();
	}

	/**
	 * Clicks a preference as the settings list does, and returns the dialog it opened, if any.
	 */
	private Dialog click(String key) {
		// Clears the last dialog so that one left from an earlier click is not returned when this
		// click opens none, as for entries that start an activity.
		ShadowDialog.reset();
		pref(key).performClick((PreferenceScreen) pref(ShakeSettings.SETTINGS_KEY));
		// Runs any work the click queued on the main looper before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private void closeSeekBar(String key, int progress, int button) {
		AlertDialog dialog = (AlertDialog) click(key);
		find(dialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(progress);
		dialog.getButton(button).performClick();
		// AlertDialog buttons deliver their click through a message on the main looper, so it is
		// idled before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shot(View view) {
		// The view must already be laid out; its size gives the bitmap's size.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/**
	 * Searches depth first, parents before their children, and the view itself counts when it
	 * matches.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}
}
