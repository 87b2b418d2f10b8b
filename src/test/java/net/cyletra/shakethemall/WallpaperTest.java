/*
 * Each test shows ShakeThemAll's engine through DisplayShadow, whose render thread keeps drawing
 * in real time. It drives the engine with sensor events, touches, microphone levels and preference
 * changes, and polls copies of whole frames with until, which fails after 15 seconds. setUp stores
 * two white droids on black before the engine reads its settings. tearDown hides the engine,
 * destroys its surface and then destroys the engine, in that order. The static helpers are shared:
 * SettingsTest writes card skins and waits with until, and MicrophoneShadow paces its reads with
 * sleep.
 */
package net.cyletra.shakethemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The running wallpaper, as the system drives ShakeThemAll's engine, seen through what it draws:
 * white droids on black, so a frame's green channel tells where the droids are.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * Each skin is a subfolder of this folder, holding pictures named droid_<part>.png.
	 */
	static final File SKINS = new File("/sdcard/ShakeThemAll/skins/");
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(ShakeThemAll.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE);
	private Sensor orientation;
	private Sensor accelerometer;
	private Sensor light;
	private WallpaperService.Engine engine;

	@Before
	public void setUp() {
		orientation = addSensor(Sensor.TYPE_ORIENTATION);
		accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		light = addSensor(Sensor.TYPE_LIGHT);
		// Black has no green, so every green pixel in a frame belongs to a droid.
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 2).putInt(ShakeSettings.DROIDS_COLOR_KEY, Color.WHITE)
				.putInt(ShakeSettings.BACKGROUND_COLOR_KEY, Color.BLACK).commit();
	}

	@After
	public void tearDown() {
		// engine is null when a test ends before showing the wallpaper.
		if (engine != null) {
			DisplayShadow.visible(engine, false);
			engine.onSurfaceDestroyed(DisplayShadow.HOLDER);
			engine.onDestroy();
		}
	}

	@Test
	public void droidsFallWithTheTiltAndPauseWhileHidden() {
		engine = DisplayShadow.show(480, 800);
		// An area above 0 means a frame with droids has been drawn.
		until("droids drawn", () -> droids()[0] > 0);
		DisplayShadow.visible(engine, false);
		send(orientation, 0, -90, 0);
		// While hidden the engine has no sensor listeners, so this tilt is not received and the
		// droids stay still.
		assertFalse(moving());
		DisplayShadow.visible(engine, true);
		// Sent again because the event sent while hidden was lost.
		send(orientation, 0, -90, 0);
		// Pitch -90 is upright and drops the droids to the bottom; pitch 90 takes them to the top.
		until("droids at the bottom", () -> droids()[2] > 700 && !moving());
		send(orientation, 0, 90, 0);
		until("droids at the top", () -> droids()[2] < 100);
	}

	@Test
	public void sensorsAreRegisteredWhileVisibleForFactorsAboveZero() {
		prefs.edit().putInt(ShakeSettings.ACCELERATION_FACTOR_KEY, 50).putInt(ShakeSettings.LIGHT_FACTOR_KEY, 50)
				.commit();
		engine = DisplayShadow.show(480, 800);
		ShakeThemAll.ShakeEngine listener = (ShakeThemAll.ShakeEngine) engine;
		// Factors of 50 for acceleration and light register those two sensors alongside
		// orientation.
		for (Sensor sensor : new Sensor[] { orientation, accelerometer, light })
			assertTrue(shadowOf(sensors).hasListener(listener, sensor));
		DisplayShadow.visible(engine, false);
		// Hiding removes every listener of the engine.
		assertFalse(shadowOf(sensors).hasListener(listener));
		DisplayShadow.visible(engine, true);
		// Setting all three factors to 0 while visible unregisters the sensors at once, with no
		// restart.
		prefs.edit().putInt(ShakeSettings.GRAVITY_FACTOR_KEY, 0).putInt(ShakeSettings.ACCELERATION_FACTOR_KEY, 0)
				.putInt(ShakeSettings.LIGHT_FACTOR_KEY, 0).commit();
		assertFalse(shadowOf(sensors).hasListener(listener));
	}

	@Test
	public void aChangeOfAccelerationAboveOnePushesTheDroids() {
		prefs.edit().putInt(ShakeSettings.ACCELERATION_FACTOR_KEY, 50).commit();
		showAtRest();
		// A y reading of -0.9 leaves the droids resting; -9 pushes their centre above screen y
		// 600.
		send(accelerometer, 0, -0.9f, 0);
		assertFalse(moving());
		send(accelerometer, 0, -9, 0);
		until("droids pushed up", () -> droids()[2] < 600);
	}

	@Test
	public void touchPushesNearbyDroidsUnlessItsFactorIsZero() {
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 1).putInt(ShakeSettings.TOUCH_FACTOR_KEY, 0).commit();
		showAtRest();
		float[] droids = droids();
		// 30 pixels below the droid's centre, so the push goes upward.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, droids[1], droids[2] + 30, 0);
		engine.onTouchEvent(touch);
		// Factor 0 ignores the touch.
		assertFalse(moving());
		prefs.edit().putInt(ShakeSettings.TOUCH_FACTOR_KEY, 50).commit();
		// The factor is read live, so the same touch now moves the droid more than 50 pixels up.
		engine.onTouchEvent(touch);
		until("droids pushed up", () -> droids()[2] < droids[2] - 50);
	}

	@Test
	public void lightWavesTheLimbs() {
		prefs.edit().putInt(ShakeSettings.LIGHT_FACTOR_KEY, 50).commit();
		showAtRest();
		// A reading of 1000 with factor 50 sets the limbs waving, which counts as motion after a
		// second.
		send(light, 1000);
		sleep(1000);
		assertTrue(moving());
	}

	@Test
	public void soundAboveTheCalibrationShakesTheDroids() {
		MicrophoneShadow.open.clear();
		// Level 1000 with calibration 20 leaves the droids still; 6000 shakes them.
		MicrophoneShadow.level = 1000;
		prefs.edit().putInt(ShakeSettings.SOUND_FACTOR_KEY, 50).putInt(ShakeSettings.SOUND_CALIBRATION_KEY, 20)
				.commit();
		showAtRest();
		assertFalse(moving());
		MicrophoneShadow.level = 6000;
		until("droids shaken", () -> droids()[2] < 700);
		MicrophoneShadow.level = 1000;
		until("droids at rest again", () -> droids()[2] > 700 && !moving());
		// A silent read restarts the recorder while another app holds the microphone.
		MicrophoneShadow.busy = true;
		MicrophoneShadow.level = 0;
		// The restarted recorder fails to set up while busy, so no recorder stays open.
		until("microphone lost", MicrophoneShadow.open::isEmpty);
		MicrophoneShadow.busy = false;
		MicrophoneShadow.level = 6000;
		until("droids shaken once the microphone is back", () -> droids()[2] < 700);
		// The new factor takes effect without showing the wallpaper again.
		prefs.edit().putInt(ShakeSettings.SOUND_FACTOR_KEY, 40).commit();
		sleep(200); // the replaced engine's last read ends
		MicrophoneShadow.level = 1000;
		until("droids at rest with the new factor", () -> droids()[2] > 700 && !moving());
		DisplayShadow.visible(engine, false);
		// Hiding must release the recorder.
		until("microphone released while hidden", MicrophoneShadow.open::isEmpty);
	}

	@Test
	public void settingsChangedWhileRunningRebuildTheScene() {
		showAtRest();
		// Area of the two-droid scene, the base for the ratios below.
		float area = droids()[0];
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 4).commit();
		// Doubling the count must grow the green area to at least 1.6 times the base.
		until("four droids", () -> droids()[0] > 1.6 * area);
		prefs.edit().putInt(ShakeSettings.DROIDS_SIZE_KEY, 100).commit();
		until("larger droids", () -> droids()[0] > 6 * area);
		prefs.edit().putInt(ShakeSettings.DROIDS_COLOR_KEY, Color.MAGENTA).commit();
		until("magenta droids", () -> contains(DisplayShadow.frame(), Color.MAGENTA));
		prefs.edit().putInt(ShakeSettings.BACKGROUND_COLOR_KEY, Color.BLUE).commit();
		// Pixel (240, 100) is near the top, away from the droids resting at the bottom.
		until("blue background", () -> DisplayShadow.frame().getPixel(240, 100) == Color.BLUE);
		prefs.edit().putString(ShakeSettings.DROIDS_TYPE_KEY, "Kratos").commit();
		// The test takes this exact colour to appear in the Kratos pictures and not in a white
		// droid.
		until("kratos", () -> contains(DisplayShadow.frame(), Color.rgb(200, 30, 30)));
		Bitmap body = Engine.mDroidBody;
		tearDown();
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 3).commit();
		// After tearDown the engine must stop following preference changes, so the body bitmap
		// stays the same object.
		assertSame("scene rebuilt by a destroyed wallpaper", body, Engine.mDroidBody);
	}

	@Test
	public void pictureBackgroundIsScaledToTheScreenTurnedInLandscapeAndGoneWithItsFile() throws IOException {
		File picture = File.createTempFile("picture", ".png");
		Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Top half red and bottom half blue, so the colours at the screen edges show how the
		// picture was scaled and turned.
		new Canvas(bitmap).drawRect(0, 50, 60, 100, blue);
		write(bitmap, picture);
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		// No droids, so only the background is visible.
		prefs.edit().putInt(ShakeSettings.NB_DROIDS_KEY, 0)
				.putString(ShakeSettings.BACKGROUND_IMAGE_KEY, "content://media/external/images/media/1").commit();
		engine = DisplayShadow.show(480, 800);
		// The picture is stored, but the background type is still colour.
		until("plain colour", () -> color(240, 10) == Color.BLACK);
		prefs.edit().putString(ShakeSettings.BACKGROUND_TYPE_KEY, "1").commit();
		// Red at the top edge and blue at the bottom: the 60x100 picture fills the 480x800 screen.
		until("picture", () -> color(240, 10) == Color.RED && color(240, 790) == Color.BLUE);
		tearDown();
		engine = DisplayShadow.show(800, 480);
		// In landscape the picture's top lands on the left and its bottom on the right.
		until("picture turned", () -> color(10, 240) == Color.RED && color(790, 240) == Color.BLUE);
		tearDown();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write("not a picture".getBytes());
		}
		// A file that does not decode as a picture, a deleted file and a gallery with no row each
		// fall back to the black colour.
		engine = DisplayShadow.show(480, 800);
		until("plain colour", () -> color(240, 10) == Color.BLACK);
		tearDown();
		picture.delete();
		engine = DisplayShadow.show(480, 800);
		until("plain colour", () -> color(240, 10) == Color.BLACK);
		tearDown();
		Gallery.path = null;
		engine = DisplayShadow.show(480, 800);
		until("plain colour", () -> color(240, 10) == Color.BLACK);
	}

	@Test
	public void skinsLoadFromTheCardAndAMissingOneFallsBackToTheDefault() throws IOException {
		cardSkin("Card skin", Color.GREEN, "body", "left_arm", "right_arm", "leg");
		prefs.edit().putString(ShakeSettings.DROIDS_TYPE_KEY, "Card skin").commit();
		engine = DisplayShadow.show(480, 800);
		until("card skin", () -> contains(DisplayShadow.frame(), Color.GREEN));
		prefs.edit().putString(ShakeSettings.DROIDS_TYPE_KEY, "Missing skin").commit();
		until("default skin", () -> contains(DisplayShadow.frame(), Color.WHITE));
	}

	/**
	 * Stands in for the phone's gallery: its pictures are all one file, or none while path is null.
	 */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only the DATA column, whatever projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			if (path != null)
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes a skin of one colour to the card, with the given parts.
	 */
	static void cardSkin(String name, int color, String... parts) throws IOException {
		File folder = new File(SKINS, name);
		// mkdirs also makes any missing parent folders, which removeCardSkins later deletes.
		folder.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Every part is the same 32x40 single-colour picture, so any drawn pixel of the skin has
		// that colour.
		for (String part : parts)
			write(bitmap, new File(folder, "droid_" + part + ".png"));
	}

	/**
	 * Removes the skins written to the card, and the folders above them that were made for them.
	 */
	@AfterClass
	public static void removeCardSkins() {
		File[] skins = SKINS.listFiles();
		// listFiles gives null when the folder does not exist.
		for (File skin : skins == null ? new File[0] : skins) {
			for (File file : skin.listFiles())
				file.delete();
			skin.delete();
		}
		// delete removes only empty folders, so climbing to the root removes just the folders left
		// empty and leaves the rest.
		for (File folder = SKINS; folder != null; folder = folder.getParentFile())
			folder.delete();
	}

	private static void write(Bitmap bitmap, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static int color(int x, int y) {
		return DisplayShadow.frame().getPixel(x, y);
	}

	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/**
	 * Shows the wallpaper upright and waits until its droids rest at the bottom for a second.
	 */
	private void showAtRest() {
		engine = DisplayShadow.show(480, 800);
		send(orientation, 0, -90, 0);
		// Four moving checks of 250 ms each require a whole second without motion.
		until("droids at rest", () -> droids()[2] > 700 && !moving() && !moving() && !moving() && !moving());
	}

	/**
	 * The droids' area (the frame's green, in full pixels) and its centre x, y.
	 */
	static float[] droids() {
		Bitmap frame = DisplayShadow.frame();
		int w = frame.getWidth();
		int[] pixels = pixels(frame);
		double sum = 0, x = 0, y = 0;
		for (int i = 0; i < pixels.length; i++) {
			int green = Color.green(pixels[i]);
			sum += green;
			x += green * (i % w);
			y += green * (i / w);
		}
		// Example: a 10x10 white square gives a green sum of 100 x 255, so an area of 100 centred
		// on the square's middle. With no green at all the centre is NaN, and every comparison
		// with NaN is false.
		return new float[] { (float) sum / 255, (float) (x / sum), (float) (y / sum) };
	}

	/**
	 * Whether more pixels change within a quarter of a second than resting droids' jitter does.
	 */
	static boolean moving() {
		int[] before = pixels(DisplayShadow.frame());
		sleep(250);
		int[] after = pixels(DisplayShadow.frame());
		int changed = 0;
		for (int i = 0; i < before.length; i++)
			if (Math.abs(Color.green(before[i]) - Color.green(after[i])) > 64)
				changed++;
		return changed > 200;
	}

	static boolean contains(Bitmap frame, int color) {
		for (int pixel : pixels(frame))
			if (pixel == color)
				return true;
		return false;
	}

	static int[] pixels(Bitmap frame) {
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		return pixels;
	}

	static void until(String what, BooleanSupplier condition) {
		// Waits up to 15 seconds of wall time, checking every 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Never happened: " + what + (DisplayShadow.screen == null ? "" : " " + Arrays.toString(droids())));
			sleep(50);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
