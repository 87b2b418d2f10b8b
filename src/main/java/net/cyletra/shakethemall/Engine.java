/*
 * Keeps the bitmaps for the four droid parts and paints them onto a shared canvas. It also
 * declares the native physics entry points and loads the native library when the class is first
 * used. initDroid must run first: it creates the one shared matrix, caches each bitmap's half-size
 * and sets the red outline paint. The draw methods then read the current canvas and the screen
 * half-size from one-element arrays. They map physics coordinates, with the origin at the screen
 * center and y pointing up, onto the canvas.
 */
package net.cyletra.shakethemall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Engine to run native code
 */
public final class Engine
{
	public static Bitmap mDroidBody;
	public static Bitmap mDroidLeftArm;
	public static Bitmap mDroidRightArm;
	public static Bitmap mDroidLeg;
	public static Matrix mMatrix;
	public static int bodyWidth2;
	public static int bodyHeight2;
	public static int leftArmWidth2;
	public static int leftArmHeight2;
	public static int rightArmWidth2;
	public static int rightArmHeight2;
	public static int legWidth2;
	public static int legHeight2;
	/**
	 * These final one-element arrays let callers replace the canvas and the half-size while the
	 * references stay fixed. Every draw method reads slot 0, so it must hold a canvas first.
	 */
	public static final Canvas[] canvas = new Canvas[1];
	public static final int[] width2 = new int[1];
	public static final int[] height2 = new int[1];
	public static final float[] xx = new float[20];
	public static final float[] yy = new float[20];
	public static final Paint mPaint = new Paint();
	/**
	 * 360 / 2π ≈ 57.2958, so an angle of 1.5708 rad becomes 90°.
	 */
	public static float degreesPerRadian = 360 / (2 * (float) Math.PI);

	public static final native void addDroid(int type, float posX, float posY, float sizeX, float sizeY);
	public static final native void create();
	public static final native void destroy();
	public static final native void draw();
	public static final native void init(float scaleX, float scaleY);
	public static final native void setGravity(float x, float y);
	public static final native void update();
	public static final native void applyImpulse(float x, float y);
	public static final native void applyRadialImpulse(float x, float y, int radius);
	public static final native void applyShakeImpulse(float factor);
	public static final native void updateMotorRate(float rate);

	static {
		// The runtime will add "lib" on the front and ".so" on the end of
		// the name supplied to loadLibrary.
		System.loadLibrary("shakethemall");
	}

	/**
	 * Creates mMatrix, so no onDraw method may run before this. The half-sizes use integer
	 * division, so a 33-pixel-wide body gives 16.
	 */
	public static final void initDroid(Bitmap body, Bitmap leftArm, Bitmap rightArm, Bitmap leg) {
		mMatrix = new Matrix();
		mDroidBody = body;
		bodyWidth2 = mDroidBody.getWidth() / 2;
		bodyHeight2 = mDroidBody.getHeight() / 2;
		mDroidLeftArm = leftArm;
		leftArmWidth2 = mDroidLeftArm.getWidth() / 2;
		leftArmHeight2 = mDroidLeftArm.getHeight() / 2;
		mDroidRightArm = rightArm;
		rightArmWidth2 = mDroidRightArm.getWidth() / 2;
		rightArmHeight2 = mDroidRightArm.getHeight() / 2;
		mDroidLeg = leg;
		legWidth2 = mDroidLeg.getWidth() / 2;
		legHeight2 = mDroidLeg.getHeight() / 2;
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public static final void onDrawPolyShapeLine(float ax, float ay, float bx, float by)
	{
		// Shifts by the half-size and flips y. With width2 240 and height2 400, the point (10, 20)
		// lands at (250, 380).
		canvas[0].drawLine(width2[0] + ax, -ay + height2[0], width2[0] + bx,
				-by + height2[0], mPaint);
	}

	public static final void onDrawDroidBody(float x, float y, float angle) {
		mMatrix.reset();
		// Rotates about the bitmap's own center, then translates so that center sits on (x, y).
		// The radian angle becomes degrees and is negated because screen y points down.
		mMatrix.postRotate(-degreesPerRadian * angle, bodyWidth2, bodyHeight2);
		mMatrix.postTranslate(width2[0] + x - bodyWidth2, -y + height2[0] - bodyHeight2);
		// In landscape, when the half-width exceeds the half-height, the whole placement turns
		// -90° about the screen center.
		if (width2[0] > height2[0])
			mMatrix.postRotate(-90, width2[0], height2[0]);
		canvas[0].drawBitmap(mDroidBody, mMatrix, null);
	}

	/**
	 * Same steps as the body, using the left arm's half-size.
	 */
	public static final void onDrawDroidLeftArm(float x, float y, float angle) {
		mMatrix.reset();
		mMatrix.postRotate(-degreesPerRadian * angle, leftArmWidth2, leftArmHeight2);
		mMatrix.postTranslate(width2[0] + x - leftArmWidth2, -y + height2[0] - leftArmHeight2);
		if (width2[0] > height2[0])
			mMatrix.postRotate(-90, width2[0], height2[0]);
		canvas[0].drawBitmap(mDroidLeftArm, mMatrix, null);
	}

	/**
	 * Same steps as the body, using the right arm's half-size.
	 */
	public static final void onDrawDroidRightArm(float x, float y, float angle) {
		mMatrix.reset();
		mMatrix.postRotate(-degreesPerRadian * angle, rightArmWidth2, rightArmHeight2);
		mMatrix.postTranslate(width2[0] + x - rightArmWidth2, -y + height2[0] - rightArmHeight2);
		if (width2[0] > height2[0])
			mMatrix.postRotate(-90, width2[0], height2[0]);
		canvas[0].drawBitmap(mDroidRightArm, mMatrix, null);
	}

	/**
	 * Same steps as the body, using the leg's half-size.
	 */
	public static final void onDrawDroidLeg(float x, float y, float angle) {
		mMatrix.reset();
		mMatrix.postRotate(-degreesPerRadian * angle, legWidth2, legHeight2);
		mMatrix.postTranslate(width2[0] + x - legWidth2, -y + height2[0] - legHeight2);
		if (width2[0] > height2[0])
			mMatrix.postRotate(-90, width2[0], height2[0]);
		canvas[0].drawBitmap(mDroidLeg, mMatrix, null);
	}
}
