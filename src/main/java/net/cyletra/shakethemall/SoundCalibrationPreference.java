/*
 * Offers a settings entry whose dialog measures ambient sound: opening it builds a label, a 0 to
 * 100 progress bar and a status line, then starts a new SoundCalibrationEngine that reports to
 * mHandler. The handler updates the bar and label per message and stores the level in mValue once
 * the hundredth arrives. Confirming the dialog passes mKey and mValue to the listener, which is
 * left to save it, since this class only reads mPrefs for the first label. Closing the dialog in
 * any way stops the engine.
 */
package net.cyletra.shakethemall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SoundCalibrationPreference extends DialogPreference {
	public interface OnCalibrationChangedListener {
		public void soundCalibrationChanged(String key, int value);
	}

	private Context mContext;
	private OnCalibrationChangedListener mListener;

	private String mKey;
	private String mTitle;
	private String mMessage;
	private String mDoneMessage;
	private String mUnit;

	private int mDefaultValue;
	private int mValue;

	private TextView mLabel;
	private TextView mWaitLabel;
	private ProgressBar mProgressbar;
	private SharedPreferences mPrefs;
	private SoundCalibrationEngine mCalibrationEngine;

	public SoundCalibrationPreference(Context context, OnCalibrationChangedListener onCalibrationChangedListener, String key, String title, String message, String doneMessage, String unit, int defaultValue, SharedPreferences sp) {
		super(context, null);

		mContext  = context;
		mListener = onCalibrationChangedListener;

		mKey = key;
		mTitle = title;
		mMessage = message;
		mDoneMessage = doneMessage;
		mUnit = unit;
		mDefaultValue = defaultValue;
		mValue = defaultValue;

		mPrefs = sp;
	}

	/**
	 * Bound to the looper of the thread that creates the preference, so the views can be updated
	 * here; mProgressbar and mLabel are set before the engine starts, so they exist when the first
	 * message arrives.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int count = msg.getData().getInt("count");
			int spl = msg.getData().getInt("spl");
			mProgressbar.setProgress(count);
			mLabel.setText(mTitle + ": " + spl + mUnit);

			// mValue changes only when a run completes, so confirming earlier reports defaultValue
			// or the result of an earlier completed run.
			if (count >= 100) {
				mValue = spl;
				mWaitLabel.setText(mDoneMessage);
			}
		}
	};

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20, 20);

		mLabel = new TextView(mContext);
		mLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Shows the saved value, or mDefaultValue when none is stored, until samples come in.
		mLabel.setText(mTitle + ": " + mPrefs.getInt(mKey, mDefaultValue) + mUnit);
		mLabel.setPadding(0, 0, 0, 20);
		mLabel.setTextColor(Color.WHITE);
		layout.addView(mLabel);


		mProgressbar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressbar.setIndeterminate(false);
		mProgressbar.setProgress(0);
		// A maximum of 100 matches the engine's 100 reads, so count is used as the progress
		// directly.
		mProgressbar.setMax(100);
		mProgressbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(mProgressbar);


		mWaitLabel = new TextView(mContext);
		mWaitLabel.setGravity(Gravity.CENTER);
		mWaitLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mWaitLabel.setText(mMessage);
		mWaitLabel.setPadding(0, 0, 0, 20);
		mWaitLabel.setTextColor(Color.WHITE);
		layout.addView(mWaitLabel);

		builder.setView(layout);
		super.onPrepareDialogBuilder(builder);

		// A new engine is made each time the dialog opens, since a Java thread can only be started
		// once.
		mCalibrationEngine = new SoundCalibrationEngine(mHandler);
		mCalibrationEngine.start_engine();
	}

	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mListener.soundCalibrationChanged(mKey, mValue);
		}

		// Runs on every close; the engine thread stops after its current read or sleep and
		// releases the recorder.
		mCalibrationEngine.stop_engine();
	}
}
