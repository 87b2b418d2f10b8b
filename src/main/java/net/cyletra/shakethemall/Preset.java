package net.cyletra.shakethemall;

import android.content.SharedPreferences;

/**
 * Container class to hold predefined settings values sets
 * 
 */
public class Preset {
	public int nbDroids;
	public int droidsSize;
	public int gravity;
	public int acceleration;
	public int touch;
	public int light;
	public int sound;

	/**
	 * Class Constructor. Create preset with predefined settings
	 * 
	 * @param type
	 *            Integer. Type of preset's settings to apply
	 */
	Preset(int type) {
		// Types 2 and 3 have their own sets. Any other value, including 1, gives 10 droids with
		// gravity and touch at 50.
		switch (type) {
		case 2:
			this.nbDroids = 5;
			this.droidsSize = 50;
			this.gravity = 50;
			this.acceleration = 0;
			this.touch = 0;
			this.light = 0;
			this.sound = 0;
			break;
		case 3:
			this.nbDroids = 15;
			this.droidsSize = 50;
			this.gravity = 50;
			this.acceleration = 50;
			this.touch = 50;
			this.light = 50;
			this.sound = 0;
			break;
		default:
			this.nbDroids = 10;
			this.droidsSize = 50;
			this.gravity = 50;
			this.acceleration = 0;
			this.touch = 50;
			this.light = 0;
			this.sound = 0;
			break;
		}
	}

	/**
	 * Save preset settings in SharedPreferences
	 * @param mPrefs SharedPreferences
	 */
	public void apply(SharedPreferences mPrefs) {
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putInt(ShakeSettings.NB_DROIDS_KEY, this.nbDroids);
		prefsEditor.putInt(ShakeSettings.DROIDS_SIZE_KEY, this.droidsSize);
		prefsEditor.putInt(ShakeSettings.GRAVITY_FACTOR_KEY, this.gravity);
		prefsEditor.putInt(ShakeSettings.ACCELERATION_FACTOR_KEY,
				this.acceleration);
		prefsEditor.putInt(ShakeSettings.TOUCH_FACTOR_KEY, this.touch);
		prefsEditor.putInt(ShakeSettings.LIGHT_FACTOR_KEY, this.light);
		prefsEditor.putInt(ShakeSettings.SOUND_FACTOR_KEY, this.sound);
		// commit writes synchronously, so the values are stored when apply returns.
		prefsEditor.commit();
	}
}
