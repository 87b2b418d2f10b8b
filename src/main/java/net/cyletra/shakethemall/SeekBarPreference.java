/*
 * Edits one integer preference through a dialog that holds a label and a seek bar, both starting
 * from the stored value or the given default. The bar goes from 0 to the maximum, and the minimum
 * is enforced only in code. Moving it updates the label, and dragging below the minimum snaps
 * back. On a positive close, the value is passed to the listener with its key, and this class
 * writes nothing to the preferences itself.
 */
package net.cyletra.shakethemall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This is a reusable SeekBar preference.
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	public interface OnProgressChangedListener {
		public void progressChanged(String key, int progress);
	}

	private OnProgressChangedListener mListener;
	private String mKey;
	private SeekBar mSeekbar;
	private TextView mLabel;
	private Context mContext;
	private String mTitle;
	private String mUnit;
	private int mMinValue;
	private int mMaxValue;
	private int mDefaultValue;
	private SharedPreferences mPrefs;

	public SeekBarPreference(Context context,
			OnProgressChangedListener listener, String key, String title,
			String unit, int minValue, int maxValue, int defaultValue,
			SharedPreferences preferences) {
		super(context, null);

		mContext = context;
		mListener = listener;
		mKey = key;
		mTitle = title;
		mUnit = unit;
		mMinValue = minValue;
		mMaxValue = maxValue;
		mDefaultValue = defaultValue;
		mPrefs = preferences;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20, 20);

		mLabel = new TextView(mContext);
		mLabel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mLabel.setText(mTitle + ": "
				+ mPrefs.getInt(mKey, mDefaultValue)
				+ mUnit);
		mLabel.setPadding(0, 0, 0, 20);
		mLabel.setTextColor(Color.WHITE);
		layout.addView(mLabel);

		mSeekbar = new SeekBar(mContext);
		mSeekbar
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// setMax gives no lower bound, so the range stays 0 to mMaxValue and the minimum is
		// applied only in the handlers below.
		mSeekbar.setMax(mMaxValue);
		mSeekbar.setProgress(mPrefs.getInt(mKey,
				mDefaultValue));
		mSeekbar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekbar);
		builder.setView(layout);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Confirming any value above zero for the sound key shows an alert first, and the
			// value is still reported.
			if (mKey.compareTo(ShakeSettings.SOUND_FACTOR_KEY) == 0
					&& mSeekbar.getProgress() > 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle(R.string.sound_settings_alert_title);
				alert.setMessage(R.string.sound_settings_alert_message);
				alert.show();
			}
			// Clamps the reported value. With a minimum of 5 and the bar at 3, the listener
			// receives 5.
			if (mSeekbar.getProgress() < mMinValue) {
				mListener.progressChanged(mKey, mMinValue);
			} else {
				mListener.progressChanged(mKey, mSeekbar.getProgress());
			}
		}
	}

	public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
		// Only user drags change the label. The setProgress(mMinValue) below calls back with
		// fromTouch false, so the label just set stays.
		if (fromTouch) {
			if (progress < mMinValue) {
				mLabel.setText(mTitle + ": " + mMinValue + mUnit);
				seek.setProgress(mMinValue);
			} else {
				mLabel.setText(mTitle + ": " + progress + mUnit);
			}
		}
	}

	/**
	 * Empty, because the listener interface requires both tracking callbacks.
	 */
	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}
}
