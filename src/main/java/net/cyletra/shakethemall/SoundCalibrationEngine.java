/*
 * Runs on its own thread to sample the microphone at 8000 Hz, mono, 16-bit, and posts a running
 * level to a Handler after each 320-sample read, for up to 100 reads. start_engine starts the
 * thread and stop_engine clears isRunning, which the loops check between sleeps and reads, so the
 * thread finishes its current step before releasing the recorder. Each message carries "count",
 * the reads so far, and "spl", the running mean level.
 */
package net.cyletra.shakethemall;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigDecimal;

public class SoundCalibrationEngine extends Thread {
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int FREQUENCY = 8000;

	private int BUFFSIZE = 320; // .04 seconds at 8000 Hz

	private Handler mHandler;
	/**
	 * volatile because stop_engine writes it from another thread while run reads it.
	 */
	public volatile boolean isRunning = false;

	AudioRecord recordInstance =  null;

	public SoundCalibrationEngine(Handler s) {
		super();
		mHandler = s;
		isRunning = false;
	}


	public void start_engine() {
		// The flag keeps a second call from starting the thread again while it is running.
		if(!isRunning) {
			isRunning = true;
			this.start();
		}
	}

	public void stop_engine() {
		isRunning = false;
	}

	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Creating the AudioRecord instance
			recordInstance =  new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING));

			// When the hardware recorder is busy ( Phone receiving a call, or recorder busy after phone fetch )
			while(isRunning && recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
				// Retries once a second until the recorder initializes or stop_engine is called.
				Thread.sleep(1000);
				recordInstance.release();
				recordInstance =  new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING));
			}

			recordInstance.startRecording();

			short[] tempBuffer = new short[BUFFSIZE];
			int count = 0;
			float value = 0;

			// At 0.04 seconds per read, a full run of 100 reads lasts about four seconds.
			while (isRunning && count < 100) {
				double amplitude = 0;
				int nbRead = recordInstance.read(tempBuffer, 0, BUFFSIZE);

				for (int i = 0; i < nbRead; i++) {
					amplitude += Math.abs(tempBuffer[i]);
				}

				// A summed level under 1500, about 4.7 per sample over 320 samples, is taken as a
				// dead recorder, which is rebuilt; the read still counts toward the 100.
				if (amplitude < 1500.0) {
					Log.i("ShakeThemAll", "Might have lost Hardware Recorder ("+amplitude +"), restarting...");
					recordInstance.stop();
					recordInstance.release();
					recordInstance =  new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING));
					recordInstance.startRecording();
				}

				amplitude = amplitude / nbRead;
				// spl is the mean of the per-read averages divided by 100, truncated: averages
				// 2000 and 3000 give value 20 + 30 = 50 and spl 50 / 2 = 25.
				value += (amplitude/100);
				count++;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("count", count);
				b.putInt("spl", (int)(value/count));
				msg.setData(b);
				mHandler.sendMessage(msg);
			}

			recordInstance.stop();
			recordInstance.release();
		} catch (Exception e) {
			Log.i("ShakeThemAll", e.toString());
			if (recordInstance != null)
				recordInstance.release();
		}
	}

	/**
	 * Rounds half up using the decimal string form of d, so round(2.345, 2) gives 2.35.
	 */
	public double round(double d, int decimalPlace){
 		BigDecimal bd = new BigDecimal(Double.toString(d));
 		bd = bd.setScale(decimalPlace,BigDecimal.ROUND_HALF_UP);
 		return bd.doubleValue();
	}
}
