package net.cyletra.shakethemall;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the device's microphone, in place of Robolectric's ShadowAudioRecord: a read
 * takes as long as its samples last at 8000 Hz and gives a steady {@link #level}; while
 * {@link #busy} (another app holds the microphone) a new recorder does not initialise.
 * {@link #open} holds the recorders set up and not yet released.
 */
@Implements(AudioRecord.class)
public class MicrophoneShadow {
	static volatile short level;
	static volatile boolean busy;
	static final Set<AudioRecord> open = ConcurrentHashMap.newKeySet();

	@RealObject
	private AudioRecord recorder;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
		return 640;
	}

	@Implementation
	protected int native_setup(Object self, Object attributes, int[] sampleRate, int channelMask,
			int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
			int historyMs, int flags) {
		if (busy)
			return AudioRecord.ERROR;
		open.add(recorder);
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
		WallpaperTest.sleep(size / 8);
		Arrays.fill(data, offset, offset + size, level);
		return size;
	}

	@Implementation
	protected void native_release() {
		open.remove(recorder);
	}
}
