/*
 * Drives the static Engine directly, one frame at a time, with no render loop: each test builds a
 * 480x800 scene through a RenderThread it never starts, calls Engine.update, then swaps
 * Engine.canvas[0] for a recording canvas so Engine.draw reports where each bitmap's centre lands
 * and at what angle. Engine space has its origin at the screen centre, so a droid added at (150,
 * 0) is drawn at screen (390, 400).
 */
package net.cyletra.shakethemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native physics engine, set up by RenderThread and seen through the parts it draws.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private final RenderThread painting = new RenderThread(DisplayShadow.HOLDER);

	@Before
	public void setUp() {
		// Engine state is static and outlives each test, so every test starts from an empty scene.
		scene(0);
	}

	@Test
	public void droidsFallToTheBottomAndStayOnScreen() {
		scene(5);
		// Negative y pulls toward the bottom of the screen; after 600 frames every drawn part must
		// have its centre inside the screen width and in its lowest 150 pixels.
		Engine.setGravity(0, -90 * 50);
		step(600);
		for (List<float[]> parts : draw().values())
			for (float[] part : parts)
				assertTrue(Arrays.toString(part), part[0] > 0 && part[0] < 480 && part[1] > 650 && part[1] < 800);
	}

	@Test
	public void touchPushesNearbyDroidsAwayAndLeavesFarOnes() {
		Engine.addDroid(1, -150, 0, 32, 40);
		Engine.addDroid(2, 150, 0, 32, 40);
		// Screen point (60, 400) is 30 pixels from the first droid, drawn at 240 - 150 = 90, and
		// 330 from the second at 390. After 30 frames the first must be more than 20 pixels right
		// of its start and the second must not have moved.
		painting.applyRadialImpulse(60, 400, 50);
		step(30);
		List<float[]> bodies = draw().get(Engine.mDroidBody);
		assertTrue(bodies.get(0)[0] > 90 + 20);
		assertEquals(390, bodies.get(1)[0], 0.01);
		assertEquals(400, bodies.get(1)[1], 0.01);
	}

	@Test
	public void shakeMovesRestingDroidsUnlessItsFactorIsZero() {
		Engine.addDroid(1, 0, 0, 32, 40);
		// Factor 0 must leave the droid exactly at the screen centre; factor 10 must move it more
		// than 10 pixels.
		Engine.applyShakeImpulse(0);
		step(30);
		float[] body = draw().get(Engine.mDroidBody).get(0);
		assertEquals(240, body[0], 0.01);
		assertEquals(400, body[1], 0.01);
		Engine.applyShakeImpulse(10);
		step(30);
		body = draw().get(Engine.mDroidBody).get(0);
		assertTrue(Math.hypot(body[0] - 240, body[1] - 400) > 10);
	}

	@Test
	public void motorRateWavesTheLimbs() {
		Engine.addDroid(1, 0, 0, 32, 40);
		step(60);
		assertEquals(0, armAngle(), 0.01);
		// With no light the arm keeps angle 0 to the body; after this intensity it must swing more
		// than 10 degrees.
		painting.updateLightIntensity(0.2f);
		step(30);
		assertTrue(Math.abs(armAngle()) > 10);
	}

	@Test
	public void eachArmIsDrawnAboutItsOwnCentre() {
		Engine.initDroid(Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(16, 48, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888));
		Map<Bitmap, List<float[]>> parts = record();
		// Both arms at engine (10, 20) and angle 0 must centre on screen x 250, that is 240 + 10,
		// although the bitmaps passed to initDroid differ in width.
		Engine.onDrawDroidLeftArm(10, 20, 0);
		Engine.onDrawDroidRightArm(10, 20, 0);
		assertEquals(250, parts.get(Engine.mDroidLeftArm).get(0)[0], 0.01);
		assertEquals(250, parts.get(Engine.mDroidRightArm).get(0)[0], 0.01);
	}

	/**
	 * A new scene of n droids on a 480x800 screen, as the wallpaper builds it, with no gravity.
	 */
	private void scene(int droids) {
		painting.setSurfaceSize(480, 800, droids, 0, null, Color.BLACK,
				SkinManager.loadDefault(RuntimeEnvironment.getApplication().getResources(), 50, Color.WHITE));
		Engine.setGravity(0, 0);
	}

	private static void step(int frames) {
		for (int i = 0; i < frames; i++)
			Engine.update();
	}

	/**
	 * The left arm's angle to the body, in degrees.
	 */
	private static float armAngle() {
		Map<Bitmap, List<float[]>> parts = draw();
		return parts.get(Engine.mDroidLeftArm).get(0)[2] - parts.get(Engine.mDroidBody).get(0)[2];
	}

	private static Map<Bitmap, List<float[]>> draw() {
		Map<Bitmap, List<float[]>> parts = record();
		Engine.draw();
		return parts;
	}

	/**
	 * Records, for each bitmap drawn from now on, the screen point its centre lands on and its
	 * angle in degrees.
	 */
	private static Map<Bitmap, List<float[]>> record() {
		Map<Bitmap, List<float[]>> parts = new HashMap<>();
		Engine.canvas[0] = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				// Only the drawBitmap(Bitmap, Matrix, Paint) overload is recorded. For a rotation
				// MSKEW_Y holds the sine and MSCALE_X the cosine, so a part turned 90 degrees
				// gives atan2(1, 0) = 90.
				float[] centre = { bitmap.getWidth() / 2f, bitmap.getHeight() / 2f };
				matrix.mapPoints(centre);
				float[] values = new float[9];
				matrix.getValues(values);
				parts.computeIfAbsent(bitmap, key -> new ArrayList<>()).add(new float[] { centre[0], centre[1],
						(float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])) });
			}
		};
		return parts;
	}
}
