package net.cyletra.shakethemall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

/**
 * Starts paused. After its first frame, the loop waits until setSurfaceSize, resumePainting or
 * stopPainting calls notify.
 */
public final class RenderThread extends Thread
{
	private Bitmap mBackground;
	private Bitmap mDroidBody;
	private Bitmap mDroidLeftArm;
	private Bitmap mDroidRightArm;
	private Bitmap mDroidLeg;
	private SurfaceHolder surfaceHolder;
	private boolean wait;
	public boolean run;
	private int frames = 0;
	private float fps = 0;
	private long timer = SystemClock.currentThreadTimeMillis();
	private float pitch;
	private float roll;
	private float mShakeFactor = 0;

	public RenderThread(SurfaceHolder surfaceHolder)
	{
		this.surfaceHolder = surfaceHolder;
		wait = true;
	}

	private void init(int w, int h, int droidLimit, int bgType, String bgFile, int bgColor, Skin skin)
	{
		mDroidBody = skin.getBitmap("body");
		mDroidLeftArm = skin.getBitmap("left_arm");
		mDroidRightArm = skin.getBitmap("right_arm");
		mDroidLeg = skin.getBitmap("leg");

		Engine.initDroid(mDroidBody, mDroidLeftArm, mDroidRightArm, mDroidLeg);

		mBackground = initBackground(w, h, bgType, bgFile, bgColor);

		Engine.create();
		Engine.init(w, h);
		// Half sizes are set after Engine.init; the draw and impulse code measure positions from
		// the screen centre.
		Engine.width2[0] = w / 2;
		Engine.height2[0] = h / 2;

		// Spawn positions keep the body bitmap inside the screen. With w=480 and a 64 px body,
		// maxW=416, so x falls in [-208, 208).
		int maxW = w - mDroidBody.getWidth();
		int maxH = h - mDroidBody.getHeight();
		// addDroid receives indices 1 through droidLimit.
		for (int i = 1; i < droidLimit + 1; i++) {
			Engine.addDroid(i, (float) (Math.random() * maxW - maxW / 2),
					(float) (Math.random() * maxH - maxH / 2),
					mDroidBody.getWidth(), mDroidBody.getHeight());
		}
	}

	/**
	 * Update all engine's parameters after device orientation change
	 * 
	 * @param w
	 *            Width of the screen
	 * @param h
	 *            Height of the screen
	 * @param bgType
	 *            Wallpaper's type: 0=Plain color, 1=Image
	 * @param bgFile
	 *            Path to wallpaper's file. Only relevant when @bgType is 1
	 * @param bgColor
	 *            Wallpaper's color. Only relevant when @bgType is 0
	 */
	public void updateOrientation(int w, int h, int bgType, String bgFile,
			int bgColor)
	{
		mBackground = initBackground(w, h, bgType, bgFile, bgColor);
		Engine.width2[0] = w / 2;
		Engine.height2[0] = h / 2;
	}

	/**
	 * Init the wallpaper
	 * 
	 * @param w
	 *            Width of the screen
	 * @param h
	 *            Height of the screen
	 * @param bgType
	 *            Wallpaper's type: 0=Plain color, 1=Image
	 * @param bgFile
	 *            Path to wallpaper's file. Only relevant when @bgType is 1
	 * @param bgColor
	 *            Wallpaper's color. Only relevant when @bgType is 0
	 */
	private Bitmap initBackground(int w, int h, int bgType, String bgFile,
			int bgColor)
	{
		Bitmap background;
		if (bgFile != null) {
			File file = new File(bgFile);
			if (!file.exists()) {
				bgFile = null;
				Log.i("ShakeThemAll",
						"Can't find background image, switching to plain color...");
			}
		}
		if (bgType == 0 || bgFile == null) { // Plain Color
			background = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			background.eraseColor(bgColor);
		}
		else {
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			// This pass only reads the image size into outWidth/outHeight; it decodes no pixels.
			dimensions.inJustDecodeBounds = true;
			dimensions.inDither = true;
			Bitmap source = BitmapFactory.decodeFile(bgFile, dimensions);
			// Uses the larger integer ratio, so a 1920x1080 image on a 480x800 screen gives 4. An
			// image smaller than the screen gives 0, which BitmapFactory treats as 1.
			int sampleSize = ((dimensions.outWidth / w) > (dimensions.outHeight / h)) ? dimensions.outWidth
					/ w
					: dimensions.outHeight / h;
			dimensions.inJustDecodeBounds = false;
			dimensions.inSampleSize = sampleSize;
			source = BitmapFactory.decodeFile(bgFile, dimensions);
			// A file that is not an image decodes to null and gives the plain color. In landscape,
			// scales to the portrait size (h by w), then rotates -90°, giving a w by h bitmap. The
			// droids are drawn with the same -90° turn.
			if (source == null) { // Not an image: plain color
				background = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				background.eraseColor(bgColor);
			} else if (w > h) { // Landscape
				source = Bitmap
						.createScaledBitmap(source, h, w, true);
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				background = Bitmap.createBitmap(source, 0, 0, h, w,
						matrix, true);
			} else { // Portrait
				background = Bitmap
						.createScaledBitmap(source, w, h, true);
			}
		}
		return background;
	}

	public void updateOrientation(float _pitch, float _roll)
	{
		pitch = _pitch;
		roll = _roll;
	}

	public void applyImpulse(float x, float y)
	{
		Engine.applyImpulse(x, y);
	}

	public void applyRadialImpulse(float x, float y, int d)
	{
		// Converts touch pixels to engine coordinates. With centre (240, 400), a touch at (250,
		// 380) becomes (10, 20).
		Engine.applyRadialImpulse((x - Engine.width2[0]),
				-(y - Engine.height2[0]), d);
	}

	public void applyShakeImpulse(float factor)
	{
		// Stored doubled and applied on every frame in doDraw until it is replaced.
		mShakeFactor = factor * 2;
	}

	public void updateLightIntensity(float rate)
	{
		Engine.updateMotorRate(rate);
	}

	public void pausePainting()
	{
		wait = true;
		synchronized (this) {
			this.notify();
		}
	}

	public void resumePainting()
	{
		wait = false;
		synchronized (this) {
			this.notify();
		}
	}

	public void stopPainting()
	{
		run = false;
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void run()
	{
		Canvas c;
		run = true;
		while (run) {
			c = null;
			try {
				c = surfaceHolder.lockCanvas();
				// Drawing holds the surfaceHolder lock, so other users of the holder wait for the
				// frame.
				synchronized (surfaceHolder) {
					doDraw(c);
				}
			} finally {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			// wait and run are tested under this monitor, so notify from pause, resume or stop
			// wakes the loop, and a stop that came during the frame ends it.
			synchronized (this) {
				if (wait && run) {
					try {
						this.wait();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void setSurfaceSize(int w, int h, int droidLimit, int bgType,
			String bgFile, int bgColor, Skin skin)
	{
		init(w, h, droidLimit, bgType, bgFile, bgColor, skin);
		synchronized (this) {
			this.notify();
		}
	}

	private void doDraw(Canvas canvas)
	{
		// stopPainting may clear run after lockCanvas. The frame is then skipped, but the locked
		// canvas is still posted.
		if (!run || canvas == null) {
			return;
		}
		Engine.applyShakeImpulse(mShakeFactor);
		canvas.drawBitmap(mBackground, 0, 0, null);
		Engine.canvas[0] = canvas;
		Engine.draw();
		// Negated roll drives x gravity and pitch drives y.
		Engine.setGravity(-roll, pitch);
		Engine.update();
		frames++;
		// currentThreadTimeMillis counts this thread's CPU time, not wall time, so fps is frames
		// per second of CPU time.
		if (SystemClock.currentThreadTimeMillis() - timer > 1000) {
			fps = frames;
			frames = 0;
			timer = SystemClock.currentThreadTimeMillis();
		}
	}
}
