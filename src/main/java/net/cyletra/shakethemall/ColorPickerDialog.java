package net.cyletra.shakethemall;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Colour dialog opened by ShakeSettings. The confirm button reports the chosen colour for the key,
 * the default button the default colour; closing it any other way reports nothing.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
	public interface OnColorChangedListener {
		public void colorChanged(String key, int color);
	}

	private static final int CHOOSER_HEIGHT = 300;
	private static final int STRIP_HEIGHT = 60;

	private OnColorChangedListener mListener;
	private String mKey;
	private int mColor;
	private int mDefaultColor;
	private Button mConfirm;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key,
			int initialColor, int defaultColor) {
		super(context);
		mListener = listener;
		mKey = key;
		mColor = initialColor;
		mDefaultColor = defaultColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_bg_color_dialog);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new ColorView(getContext()), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, CHOOSER_HEIGHT + STRIP_HEIGHT));

		mConfirm = new Button(getContext());
		mConfirm.setText(R.string.settings_bg_color_confirm);
		mConfirm.setOnClickListener(this);
		layout.addView(mConfirm);

		Button defaultButton = new Button(getContext());
		defaultButton.setText(R.string.settings_default_color_confirm);
		defaultButton.setOnClickListener(this);
		layout.addView(defaultButton);

		setContentView(layout);
	}

	public void onClick(View button) {
		mListener.colorChanged(mKey, button == mConfirm ? mColor : mDefaultColor);
		dismiss();
	}

	/**
	 * Across the width the hue turns once round the circle; down the height each hue goes from white
	 * through its full colour to black.
	 */
	private static int colorAt(float x, float y, int width, int height) {
		return Color.HSVToColor(new float[] { 360f * x / width, Math.min(1, 2 * y / height),
				Math.min(1, 2 - 2 * y / height) });
	}

	/**
	 * The colours to choose from, over a strip that shows the current choice.
	 */
	private class ColorView extends View {
		private Bitmap mColors;
		private Paint mPaint = new Paint();

		ColorView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int[] pixels = new int[w * CHOOSER_HEIGHT];
			for (int y = 0; y < CHOOSER_HEIGHT; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = colorAt(x, y, w, CHOOSER_HEIGHT);
			mColors = Bitmap.createBitmap(pixels, w, CHOOSER_HEIGHT, Bitmap.Config.ARGB_8888);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mColors, 0, 0, null);
			mPaint.setColor(mColor);
			canvas.drawRect(0, CHOOSER_HEIGHT, getWidth(), getHeight(), mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getY() < CHOOSER_HEIGHT) {
				mColor = colorAt(event.getX(), event.getY(), getWidth(), CHOOSER_HEIGHT);
				invalidate();
			}
			return true;
		}
	}
}
