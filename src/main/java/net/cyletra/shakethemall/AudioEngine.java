package net.cyletra.shakethemall;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.math.BigDecimal;

/**
 * Thread that samples the microphone and hands the listener one level per read. Thread.start works
 * once only, so a stopped engine cannot be started again; create a new instance.
 */
public class AudioEngine extends Thread {
	/**
	 * Interface implemented by calling class of Audio Engine thread
	 */
	public interface OnNewSPLListener {
		public void SPLChanged(float level);
	}

	// Class constants
	private static final int FREQUENCY = 8000;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	// No point in having a buffer big enough as we will compute every
	// 1/25th of a second
	private int BUFFSIZE = 320;

	// Audio Engine condition flag
	public volatile boolean isRunning = false;

	// Listener for calling class
	private OnNewSPLListener mListener;

	// Audio Recorder instance
	AudioRecord recordInstance = null;

	/**
	 * Class constructor
	 */
	public AudioEngine(OnNewSPLListener listener) {
		mListener = listener;
		isRunning = false;
	}

	/**
	 * Start Audio Engine
	 */
	public void start_engine() {
		if (!isRunning) {
			isRunning = true;
			Log.i("ShakeThemAll", "Audio Engine starting...");
			// isRunning blocks a second start() on a running engine, which would throw
			// IllegalThreadStateException.
			this.start();
		}
	}

	/**
	 * Stop Audio Engine
	 */
	public void stop_engine() {
		Log.i("ShakeThemAll", "Audio Engine stopping...");
		isRunning = false;
	}

	@Override
	public void run() {
		try {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Create the AudioRecord instance
			recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
					FREQUENCY, CHANNEL, ENCODING,
					AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING));

			// In some cases, the internal hardware recorder is not ready to
			// record right away, so wait for it to be ready
			while (isRunning && recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
				// Retries once a second until the recorder initialises or stop_engine is called.
				// Each failed recorder is released before the next one is made.
				sleep(1000);
				recordInstance.release();
				recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
						FREQUENCY, CHANNEL, ENCODING,
						AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL,
								ENCODING));
			}

			recordInstance.startRecording();
			// 320 samples at 8000 Hz is 40 ms of sound, so there are 25 reads and 25 callbacks per
			// second.
			short[] tempBuffer = new short[BUFFSIZE];
			double amplitude;
			while (isRunning) {
				amplitude = 0;
				int nbRead = recordInstance.read(tempBuffer, 0, BUFFSIZE);
				for (int i = 0; i < nbRead; i++) {
					amplitude += Math.abs(tempBuffer[i]);
				}

				// Error handling
				// Sometimes it doesn't record anything. To catch this invalid
				// data,
				// I will reinitialize the recordInstance if it happens
				if (amplitude < 1500) {
					// The test uses the sum, not the mean. Over 320 samples, 1500 is an average
					// magnitude below about 5.
					Log.i("ShakeThemAll",
							"Might have lost Hardware Recorder ("
									+ amplitude + "), restarting...");
					recordInstance.stop();
					recordInstance.release();
					recordInstance = new AudioRecord(
							MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL,
							ENCODING, AudioRecord.getMinBufferSize(FREQUENCY,
									CHANNEL, ENCODING));
					// As at startup, wait for the new recorder to be ready
					while (isRunning && recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
						sleep(1000);
						recordInstance.release();
						recordInstance = new AudioRecord(
								MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL,
								ENCODING, AudioRecord.getMinBufferSize(FREQUENCY,
										CHANNEL, ENCODING));
					}
					recordInstance.startRecording();
				}
				// The mean absolute amplitude, divided by 100, so a mean of 2500 is reported as 25.
				amplitude /= nbRead;
				mListener.SPLChanged((float) (amplitude / 100f));
			}
			recordInstance.stop();
			recordInstance.release();
		} catch (Exception e) {
			// Any exception ends the thread, including an interrupt during the retry sleep or a
			// stop while the recorder was not ready. The listener then gets no more values, and
			// the recorder is released.
			Log.i("ShakeThemAll", e.toString());
			if (recordInstance != null)
				recordInstance.release();
		}
	}

	/**
	 * Round an input double to n-th decimal place
	 * 
	 * @param d
	 *            {@link Double} to round
	 * @param decimalPlace
	 *            decimal place at which to round
	 * @return {@link Double} rounded
	 */
	public double round(double d, int decimalPlace) {
		// Going through Double.toString keeps the decimal digits as printed, so round(2.675, 2)
		// gives 2.68. The raw binary value would round to 2.67.
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

}
