/*
 * Seeds SharedPreferences from system properties and shows the wallpaper upright on a 480x800
 * screen. It lets the wallpaper run three seconds in real time, touches near the bottom and saves
 * the last whole frame. It then builds ShakeSettings at the same size and saves its drawing. Both
 * file paths are printed once both files are written.
 */
package net.cyletra.shakethemall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the live wallpaper and its settings screen in their host, Robolectric, as
 * Android's wallpaper chooser would, and writes what they show to target/wallpaper.png and
 * target/settings.png. Run it with mvn -B test -Dtest=WallpaperPreview; settings may be given as
 * system properties named by their keys, e.g. -Dnb_droids=20 -Dbackground_color=0xFF202020
 * -Ddroids_type_update=Kratos. DisplayShadow stands in for the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {
	/**
	 * Only these keys are read from properties as ints. Long.decode accepts hex colours such as
	 * 0xFF202020, which is too large for an int; intValue then wraps it to the ARGB int -14671840.
	 */
	private static final String[] INT_KEYS = { ShakeSettings.NB_DROIDS_KEY, ShakeSettings.DROIDS_SIZE_KEY,
			ShakeSettings.DROIDS_COLOR_KEY, ShakeSettings.BACKGROUND_COLOR_KEY,
			ShakeSettings.GRAVITY_FACTOR_KEY, ShakeSettings.TOUCH_FACTOR_KEY };

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = app.getSharedPreferences(ShakeThemAll.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE).edit();
		for (String key : INT_KEYS)
			if (System.getProperty(key) != null)
				settings.putInt(key, Long.decode(System.getProperty(key)).intValue());
		if (System.getProperty(ShakeSettings.DROIDS_TYPE_KEY) != null)
			settings.putString(ShakeSettings.DROIDS_TYPE_KEY, System.getProperty(ShakeSettings.DROIDS_TYPE_KEY));
		// Committed before the engine is created, so it starts with these settings.
		settings.commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Only an orientation sensor is added, so tilt is the only sensor input.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);

		WallpaperService.Engine engine = DisplayShadow.show(480, 800);
		// The phone is held upright in portrait: pitch -90.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(orientation, new float[] { 0, -90, 0 }).build());
		// The render thread runs on its own, so the droids fall and settle in real time.
		Thread.sleep(3000);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 700, 0));
		Thread.sleep(200);
		// Hides the wallpaper so the scene stops moving before the frame is copied.
		DisplayShadow.visible(engine, false);
		File wallpaper = save(DisplayShadow.frame(), "wallpaper.png");
		engine.onSurfaceDestroyed(DisplayShadow.HOLDER);
		engine.onDestroy();

		Activity activity = Robolectric.buildActivity(ShakeSettings.class).setup().get();
		// Runs work the activity queued on the main looper before it is drawn.
		shadowOf(activity.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// The window is measured and laid out by hand at 480x800, the wallpaper's size, so the
		// drawing fills the bitmap.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File settingsScreen = save(screen, "settings.png");

		System.out.println("Wallpaper: " + wallpaper.getAbsolutePath());
		System.out.println("Settings screen: " + settingsScreen.getAbsolutePath());
	}

	private static File save(Bitmap bitmap, String name) throws Exception {
		// Resolved against the working directory; the folder is not created here, so it must
		// already exist.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
