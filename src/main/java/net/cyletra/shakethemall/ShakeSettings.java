/*
 * Builds a settings screen in code for the shaking droids and keeps each row's summary and enabled
 * state in step with the stored values. onCreate checks which sensors the device has, creates the
 * preset, general, background and sensor categories, and then registers the activity as a listener
 * on the preferences file named by ShakeThemAll.SHARED_PREFS_NAME. New values come from slider,
 * color picker and calibration callbacks, or from gallery and skin list results, and each is
 * committed to those same preferences. onSharedPreferenceChanged then refreshes the row for the
 * changed key, and onDestroy removes that listener again.
 */
package net.cyletra.shakethemall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.List;

/**
 * The activity is itself the listener for its rows, dialogs and preference changes, so every write
 * and every refresh goes through the one preferences file set up in onCreate.
 */
public class ShakeSettings extends PreferenceActivity
implements OnPreferenceClickListener,
		ColorPickerDialog.OnColorChangedListener,
		SeekBarPreference.OnProgressChangedListener,
		SoundCalibrationPreference.OnCalibrationChangedListener,
		OnSharedPreferenceChangeListener
{

	/**
	 * Key of the root screen, which the callbacks find with findPreference to get an editor for
	 * the shared preferences.
	 */
	public static String SETTINGS_KEY = "shake_settings";

	/**
	 * The list stores its choice as a string, and onSharedPreferenceChanged only applies a preset
	 * when that string parses to a number above 0.
	 */
	public static String PRESET_KEY = "preset";

	public static String NB_DROIDS_KEY = "nb_droids";
	/**
	 * Default, minimum and maximum are passed straight to the droid count slider, so they bound
	 * the values it can write.
	 */
	public static int NB_DROIDS_DEFAULT = 10;
	public static int NB_DROIDS_MIN = 1;
	public static int NB_DROIDS_MAX = 30;

	public static String DROIDS_SIZE_KEY = "droids_size";
	public static int DROIDS_SIZE_DEFAULT = 50;
	public static int DROIDS_SIZE_MIN = 20;
	public static int DROIDS_SIZE_MAX = 100;

	/**
	 * Holds the data string returned by the skin list; it is also shown as the row summary, and
	 * only a value equal to DROIDS_TYPE_DEFAULT enables the droid color row.
	 */
	public static String DROIDS_TYPE_KEY = "droids_type_update";
	public static String DROIDS_TYPE_DEFAULT = "Default"; //default skin

	public static String DROIDS_COLOR_KEY = "droids_color";
	public static int DROIDS_COLOR_DEFAULT = Color.rgb(151, 192, 61); //green color

	public static String BACKGROUND_TYPE_KEY = "background_type";
	/**
	 * Read back with Integer.parseInt, so the stored value must be a numeric string; onCreate
	 * enables the color row for 0 and the picture row for 1.
	 */
	public static String BACKGROUND_TYPE_DEFAULT = "0"; //color

	public static String BACKGROUND_COLOR_KEY = "background_color";
	public static int BACKGROUND_COLOR_DEFAULT = Color.rgb(48, 88, 124); //blue color

	public static String BACKGROUND_IMAGE_KEY = "background_image";
	/**
	 * Holds the data string of the picked image, as written in onActivityResult.
	 */
	public static String BACKGROUND_IMAGE_DEFAULT = null;

	public static String GRAVITY_FACTOR_KEY = "gravity_factor";
	public static int GRAVITY_FACTOR_DEFAULT = 50;

	public static String ACCELERATION_FACTOR_KEY = "acceleration_factor";
	public static int ACCELERATION_FACTOR_DEFAULT = 0;

	public static String TOUCH_FACTOR_KEY = "touch_factor";
	public static int TOUCH_FACTOR_DEFAULT = 50;

	public static String LIGHT_FACTOR_KEY = "light_factor";
	public static int LIGHT_FACTOR_DEFAULT = 0;

	public static String SOUND_FACTOR_KEY = "sound_factor_fix";
	public static int SOUND_FACTOR_DEFAULT = 0;

	public static String SOUND_CALIBRATION_KEY = "sound_calibration";
	public static int SOUND_CALIBRATION_DEFAULT = 0;

	/**
	 * Shared bounds of all five sensor sliders; a stored 0 makes the row show the disabled summary
	 * instead of a percentage.
	 */
	public static int FACTORS_MIN = 0;
	public static int FACTORS_MAX = 100;

	/**
	 * Set once in onCreate and used for every read there and for the sliders' initial values.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Start false so a sensor type that the scan never finds leaves its slider disabled and its
	 * factor forced to 0.
	 */
	private boolean mGravitySensorAvailable = false;
	private boolean mAccelerationSensorAvailable = false;
	private boolean mLightSensorAvailable = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(ShakeThemAll.SHARED_PREFS_NAME);
		// Fetched after setSharedPreferencesName so that mPrefs and the editors of all rows point
		// at the same named file rather than the default one.
		mPrefs = getPreferenceManager().getSharedPreferences();

		//look for available sensors
		SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Each sensor has a single type, so once one matches the rest of the checks are skipped;
		// several sensors of one type just set the same flag again.
		for (int i = 0; i < sensors.size(); i++) {
			Sensor s = sensors.get(i);
			// An orientation sensor is what marks gravity as available here.
			if(s.getType() == Sensor.TYPE_ORIENTATION) {
				mGravitySensorAvailable = true;
				continue;
			}
			if(s.getType() == Sensor.TYPE_ACCELEROMETER) {
				mAccelerationSensorAvailable = true;
				continue;
			}
			if(s.getType() == Sensor.TYPE_LIGHT) {
				mLightSensorAvailable = true;
				continue;
			}
		}

		//creates preferences
		PreferenceScreen settings = getPreferenceManager().createPreferenceScreen(this);
		settings.setKey(SETTINGS_KEY);
		settings.setTitle(R.string.settings);

		/* Presets */
		PreferenceCategory presetsPrefCat = new PreferenceCategory(this);
		presetsPrefCat.setTitle(R.string.settings_presets);
		settings.addPreference(presetsPrefCat);

		ListPreference presetPref = new ListPreference(this);
		presetPref.setKey(PRESET_KEY);
		presetPref.setTitle(R.string.settings_presets_title);
		presetPref.setEntries(R.array.presets_names);
		presetPref.setEntryValues(R.array.presets_values);
		settings.addPreference(presetPref);

		/* General preferences */
		PreferenceCategory generalPrefCat = new PreferenceCategory(this);
		generalPrefCat.setTitle(R.string.settings_general);
		settings.addPreference(generalPrefCat);

		//nb droids pref
		SeekBarPreference nbDroidsPref = new SeekBarPreference(
				this,
				this,
				NB_DROIDS_KEY,
				getResources().getString(R.string.settings_nb_droids_title),
				"",
				NB_DROIDS_MIN,
				NB_DROIDS_MAX,
				NB_DROIDS_DEFAULT,
				mPrefs);
		nbDroidsPref.setKey(NB_DROIDS_KEY);
		nbDroidsPref.setTitle(R.string.settings_nb_droids_title);
		// The summary is set once here from the stored count, e.g. 10 when nothing is stored yet;
		// later changes are shown by onSharedPreferenceChanged.
		nbDroidsPref.setSummary("" + mPrefs.getInt(NB_DROIDS_KEY, NB_DROIDS_DEFAULT));
		// No branch in onPreferenceClick matches this key, so a click only returns true there.
		nbDroidsPref.setOnPreferenceClickListener(this);
		generalPrefCat.addPreference(nbDroidsPref);

		//droids size pref
		SeekBarPreference sizePref = new SeekBarPreference(
				this,
				this,
				DROIDS_SIZE_KEY,
				getResources().getString(R.string.settings_droids_size_title),
				"%",
				DROIDS_SIZE_MIN,
				DROIDS_SIZE_MAX,
				DROIDS_SIZE_DEFAULT,
				mPrefs);
		sizePref.setKey(DROIDS_SIZE_KEY);
		sizePref.setTitle(R.string.settings_droids_size_title);
		int size = mPrefs.getInt(DROIDS_SIZE_KEY, DROIDS_SIZE_DEFAULT);
		sizePref.setSummary("" + size + "%");
		generalPrefCat.addPreference(sizePref);

		//droids type pref
		PreferenceScreen droidTypePref = getPreferenceManager().createPreferenceScreen(this);
		// A bare PreferenceScreen used as a button: clicking it opens the skin list, and its
		// summary shows the stored skin name.
		droidTypePref.setKey(DROIDS_TYPE_KEY);
		droidTypePref.setTitle(R.string.settings_droids_type_title);
		droidTypePref.setSummary(mPrefs.getString(DROIDS_TYPE_KEY, DROIDS_TYPE_DEFAULT));
		droidTypePref.setOnPreferenceClickListener(this);
		generalPrefCat.addPreference(droidTypePref);
		String droidsType = mPrefs.getString(DROIDS_TYPE_KEY, DROIDS_TYPE_DEFAULT);

		//default droids colour pref
		PreferenceScreen droidsColorPref = getPreferenceManager().createPreferenceScreen(this);
		droidsColorPref.setKey(DROIDS_COLOR_KEY);
		droidsColorPref.setTitle(R.string.settings_droids_color_title);
		// The color picker only applies to the default skin, so any other stored skin name
		// disables the row.
		if(droidsType.compareTo(DROIDS_TYPE_DEFAULT) != 0) {
			droidsColorPref.setEnabled(false);
		}
		droidsColorPref.setOnPreferenceClickListener(this);
		generalPrefCat.addPreference(droidsColorPref);

		/* Background preferences */
		PreferenceCategory backgroundPrefCat = new PreferenceCategory(this);
		backgroundPrefCat.setTitle(R.string.settings_bg);
		settings.addPreference(backgroundPrefCat);

		//background type pref
		ListPreference backgroundTypePref = new ListPreference(this);
		backgroundTypePref.setKey(BACKGROUND_TYPE_KEY);
		backgroundTypePref.setTitle(R.string.settings_bg_type_title);
		backgroundTypePref.setSummary(R.string.settings_bg_type_summary);
		backgroundTypePref.setEntries(R.array.background_type_names);
		backgroundTypePref.setEntryValues(R.array.background_type_values);
		// The same default is used when reading the value below, so a fresh install shows the
		// color choice and parses "0".
		backgroundTypePref.setDefaultValue(BACKGROUND_TYPE_DEFAULT);
		backgroundPrefCat.addPreference(backgroundTypePref);
		String backgroundTypeValue = mPrefs.getString(BACKGROUND_TYPE_KEY, BACKGROUND_TYPE_DEFAULT);
		int backgroundType = Integer.parseInt(backgroundTypeValue);

		//background plain colour pref
		PreferenceScreen backgroundColorPref = getPreferenceManager().createPreferenceScreen(this);
		backgroundColorPref.setKey(BACKGROUND_COLOR_KEY);
		backgroundColorPref.setTitle(R.string.settings_bg_color_title);
		backgroundColorPref.setSummary(R.string.settings_bg_color_summary);
		// Only type 0 enables the color row, and the picture row below is enabled only for type 1.
		if(backgroundType != 0) {
			backgroundColorPref.setEnabled(false);
		}
		backgroundColorPref.setOnPreferenceClickListener(this);
		backgroundPrefCat.addPreference(backgroundColorPref);

		//background picture pref
		PreferenceScreen galleryPref = getPreferenceManager().createPreferenceScreen(this);
		// onPreferenceClick returns true, so the framework does not launch this intent itself; the
		// activity starts it for a result with request code 1.
		galleryPref.setIntent(new Intent()
			.setAction(Intent.ACTION_PICK)
			.setType("image/*"));
		galleryPref.setKey(BACKGROUND_IMAGE_KEY);
		galleryPref.setTitle(R.string.settings_bg_image_title);
		galleryPref.setSummary(R.string.settings_bg_image_summary);
		if(backgroundType != 1) {
			galleryPref.setEnabled(false);
		}
		galleryPref.setOnPreferenceClickListener(this);
		backgroundPrefCat.addPreference(galleryPref);

		/* Sensors preferences */
		PreferenceCategory sensorsPrefCat = new PreferenceCategory(this);
		sensorsPrefCat.setTitle(R.string.settings_sensors);
		settings.addPreference(sensorsPrefCat);

		//gravity sensor pref
		SeekBarPreference gravityPref = new SeekBarPreference(
				this,
				this,
				GRAVITY_FACTOR_KEY,
				getResources().getString(R.string.settings_sensors_gravity),
				"%",
				FACTORS_MIN,
				FACTORS_MAX,
				GRAVITY_FACTOR_DEFAULT,
				mPrefs);
		gravityPref.setKey(GRAVITY_FACTOR_KEY);
		gravityPref.setTitle(R.string.settings_sensors_gravity);
		// When the sensor is missing, its factor is forced to 0 and committed before the read
		// below. The listener is registered only at the end of onCreate, so these writes trigger
		// no callback.
		if(!mGravitySensorAvailable) {
			//disable this sensor if not available
			mPrefs.edit().putInt(GRAVITY_FACTOR_KEY, 0).commit();
			gravityPref.setEnabled(false);
		}
		// Read after any forced write, so a missing sensor always shows the disabled summary; with
		// a sensor and no stored value it shows the factor, 50%.
		int gravity = mPrefs.getInt(GRAVITY_FACTOR_KEY, GRAVITY_FACTOR_DEFAULT);
		if(gravity > 0) {
			gravityPref.setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + gravity + "%");
		} else {
			gravityPref.setSummary(R.string.settings_sensors_disabled);
		}
		sensorsPrefCat.addPreference(gravityPref);

		//acceleration sensor pref
		SeekBarPreference accelerationPref = new SeekBarPreference(
				this,
				this,
				ACCELERATION_FACTOR_KEY,
				getResources().getString(R.string.settings_sensors_acceleration),
				"%",
				FACTORS_MIN,
				FACTORS_MAX,
				ACCELERATION_FACTOR_DEFAULT,
				mPrefs);
		accelerationPref.setKey(ACCELERATION_FACTOR_KEY);
		accelerationPref.setTitle(R.string.settings_sensors_acceleration);
		if(!mAccelerationSensorAvailable) {
			//disable this sensor if not available
			mPrefs.edit().putInt(ACCELERATION_FACTOR_KEY, 0).commit();
			accelerationPref.setEnabled(false);
		}
		int acc = mPrefs.getInt(ACCELERATION_FACTOR_KEY, ACCELERATION_FACTOR_DEFAULT);
		if(acc > 0) {
			accelerationPref.setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + acc + "%");
		} else {
			accelerationPref.setSummary(R.string.settings_sensors_disabled);
		}
		sensorsPrefCat.addPreference(accelerationPref);

		//touch sensor pref
		SeekBarPreference touchPref = new SeekBarPreference(
				this,
				this,
				TOUCH_FACTOR_KEY,
				getResources().getString(R.string.settings_sensors_touch),
				"%",
				FACTORS_MIN,
				FACTORS_MAX,
				TOUCH_FACTOR_DEFAULT,
				mPrefs);
		// Touch has no availability check, so this row is always enabled.
		touchPref.setKey(TOUCH_FACTOR_KEY);
		touchPref.setTitle(R.string.settings_sensors_touch);
		int touch = mPrefs.getInt(TOUCH_FACTOR_KEY, TOUCH_FACTOR_DEFAULT);
		if(touch > 0) {
			touchPref.setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + touch + "%");
		} else {
			touchPref.setSummary(R.string.settings_sensors_disabled);
		}
		sensorsPrefCat.addPreference(touchPref);

		//light sensor pref
		SeekBarPreference lightPref = new SeekBarPreference(
				this,
				this,
				LIGHT_FACTOR_KEY,
				getResources().getString(R.string.settings_sensors_light),
				"%",
				FACTORS_MIN,
				FACTORS_MAX,
				LIGHT_FACTOR_DEFAULT,
				mPrefs);
		lightPref.setKey(LIGHT_FACTOR_KEY);
		lightPref.setTitle(R.string.settings_sensors_light);
		if(!mLightSensorAvailable) {
			//disable this sensor if not available
			mPrefs.edit().putInt(LIGHT_FACTOR_KEY, 0).commit();
			lightPref.setEnabled(false);
		}
		int light = mPrefs.getInt(LIGHT_FACTOR_KEY, LIGHT_FACTOR_DEFAULT);
		if(light > 0) {
			lightPref.setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + light + "%");
		} else {
			lightPref.setSummary(R.string.settings_sensors_disabled);
		}
		sensorsPrefCat.addPreference(lightPref);

		//sound sensor pref
		SeekBarPreference soundPref = new SeekBarPreference(
				this,
				this,
				SOUND_FACTOR_KEY,
				getResources().getString(R.string.settings_sensors_sound),
				"%",
				FACTORS_MIN,
				FACTORS_MAX,
				SOUND_FACTOR_DEFAULT,
				mPrefs);
		soundPref.setKey(SOUND_FACTOR_KEY);
		soundPref.setTitle(R.string.settings_sensors_sound);
		// Sound is likewise never checked against the sensor list and stays enabled.
		int sound = mPrefs.getInt(SOUND_FACTOR_KEY, SOUND_FACTOR_DEFAULT);
		if(sound > 0) {
			soundPref.setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + sound + "%");
		} else {
			soundPref.setSummary(R.string.settings_sensors_disabled);
		}
		sensorsPrefCat.addPreference(soundPref);

		//sound calibration pref
		int calibration = mPrefs.getInt(SOUND_CALIBRATION_KEY, SOUND_CALIBRATION_DEFAULT);
		SoundCalibrationPreference calibrationPref = new SoundCalibrationPreference(
				this,
				this,
				SOUND_CALIBRATION_KEY,
				getResources().getString(R.string.settings_sensors_ambient_level),
				getResources().getString(R.string.settings_sensors_calibration_wait),
				getResources().getString(R.string.settings_sensors_calibration_done),
				"dB",
				calibration,
				mPrefs);
		calibrationPref.setKey(SOUND_CALIBRATION_KEY);
		calibrationPref.setTitle(R.string.settings_sensors_sound_calibration);
		calibrationPref.setSummary(getResources().getString(R.string.settings_sensors_ambient_level) + ": " + calibration + "dB");
		sensorsPrefCat.addPreference(calibrationPref);


		// Registered only after all rows exist and after the forced sensor writes, so the listener
		// never sees those writes.
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		setPreferenceScreen(settings);

	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Starts the gallery pick with request code 1; this test is separate from the chain below,
		// so for the image key that chain simply matches nothing.
		if(pref.getKey() == BACKGROUND_IMAGE_KEY) {
			//selection a picture in the gallery
			startActivityForResult(pref.getIntent(), 1);
		}
		// The skin list is started with request code 2, and its result is stored as the skin name
		// in onActivityResult.
		if(pref.getKey() == DROIDS_TYPE_KEY) {
			//select a skin
			Intent intent = new Intent();
			intent.setClass (getApplicationContext(), SkinList.class);
			startActivityForResult (intent, 2);
		} else if(pref.getKey() == BACKGROUND_COLOR_KEY) {
			// The dialog gets the current stored color and the default for its reset; the chosen
			// color comes back through colorChanged with this key.
			ColorPickerDialog cp = new ColorPickerDialog(
					this,
					this,
					BACKGROUND_COLOR_KEY,
					mPrefs.getInt(BACKGROUND_COLOR_KEY, BACKGROUND_COLOR_DEFAULT),
					BACKGROUND_COLOR_DEFAULT);
			cp.show();
		} else if(pref.getKey() == DROIDS_COLOR_KEY) {
			ColorPickerDialog cp = new ColorPickerDialog(
					this,
					this,
					DROIDS_COLOR_KEY,
					mPrefs.getInt(DROIDS_COLOR_KEY, DROIDS_COLOR_DEFAULT),
					DROIDS_COLOR_DEFAULT);
			cp.show();
		}
		// Returning true marks every click as handled, which is also what keeps the framework from
		// firing the gallery intent a second time.
		return true;
	}

	/**
	 * Writes through the root screen's editor into the same preferences; the commit notifies
	 * onSharedPreferenceChanged, which updates the slider's summary.
	 */
	public void progressChanged(String key, int progress) {
		PreferenceScreen screen = (PreferenceScreen)findPreference(SETTINGS_KEY);
		Editor ed = screen.getEditor();
		ed.putInt(key, progress).commit();
	}

	/**
	 * Same write path as progressChanged, with the key telling whether the background or the droid
	 * color was picked.
	 */
	public void colorChanged(String key, int color) {
		PreferenceScreen screen = (PreferenceScreen)findPreference(SETTINGS_KEY);
		Editor ed = screen.getEditor();
		ed.putInt(key, color).commit();
	}

	/**
	 * Stores the measured ambient level, which onSharedPreferenceChanged then shows in dB.
	 */
	public void soundCalibrationChanged(String key, int value) {
		PreferenceScreen screen = (PreferenceScreen)findPreference(SETTINGS_KEY);
		Editor ed = screen.getEditor();
		ed.putInt(key, value).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or skin choice leaves all stored values as they are; any other result
		// code is handled by request code.
		if (resultCode != RESULT_CANCELED) {
			if(requestCode == 1) { //gallery
				// A result without data or without a URI is ignored, so the stored image is kept.
				if(data != null && data.getData() != null) {
					PreferenceScreen screen = (PreferenceScreen)findPreference(SETTINGS_KEY);
					Editor ed = screen.getEditor();
					ed.putString(BACKGROUND_IMAGE_KEY, data.getDataString()).commit();
				}
			} else if(requestCode == 2) { //skin selector
				// The returned data string is used as the skin name; the commit makes the listener
				// refresh the summary and the droid color row.
				Log.i("ShakeThemAll","Activity result: "+data.getDataString());
				PreferenceScreen screen = (PreferenceScreen)findPreference(SETTINGS_KEY);
				Editor ed = screen.getEditor();
				ed.putString(DROIDS_TYPE_KEY, data.getDataString()).commit();
			}
		}
	}

	/* This function gets called whenever the value of a preference changes. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// compareTo equal to 0 serves as the equality test, and each branch only touches the row
		// or rows tied to that key.
		if(key.compareTo(PRESET_KEY) == 0) {
			// The list stores its value as a string; 0 or a negative number leaves the settings as
			// they are, and e.g. "2" applies preset 2 to these preferences.
			int p = Integer.parseInt(sharedPreferences.getString(PRESET_KEY, "0"));
			if(p > 0) {
				new Preset(p).apply(sharedPreferences);
			}
		} else if(key.compareTo(NB_DROIDS_KEY) == 0) {
			Preference pref = findPreference(key);
			pref.setSummary(""+sharedPreferences.getInt(key, NB_DROIDS_DEFAULT));
		} else if(key.compareTo(DROIDS_SIZE_KEY) == 0) {
			Preference prefSizeSummary = findPreference(key);
			prefSizeSummary.setSummary(""+sharedPreferences.getInt(key, DROIDS_SIZE_DEFAULT)+"%");
		} else if(key.compareTo(DROIDS_TYPE_KEY) == 0) {
			// Mirrors the check in onCreate: the default skin enables the color row, and any other
			// name disables it.
			if(sharedPreferences.getString(DROIDS_TYPE_KEY, DROIDS_TYPE_DEFAULT).compareTo(DROIDS_TYPE_DEFAULT) == 0) {
				findPreference(DROIDS_COLOR_KEY).setEnabled(true);
			} else {
				findPreference(DROIDS_COLOR_KEY).setEnabled(false);
			}
			// The summary shows the raw stored skin string, the same value onCreate displays.
			findPreference(DROIDS_TYPE_KEY).setSummary(sharedPreferences.getString(DROIDS_TYPE_KEY, DROIDS_TYPE_DEFAULT));
		} else if(key.compareTo(BACKGROUND_TYPE_KEY) == 0) {
			// Here any value other than "0" enables the picture row and disables the color row.
			if(sharedPreferences.getString(BACKGROUND_TYPE_KEY, BACKGROUND_TYPE_DEFAULT).compareTo("0") == 0) {
				findPreference(BACKGROUND_COLOR_KEY).setEnabled(true);
				findPreference(BACKGROUND_IMAGE_KEY).setEnabled(false);
			} else {
				findPreference(BACKGROUND_COLOR_KEY).setEnabled(false);
				findPreference(BACKGROUND_IMAGE_KEY).setEnabled(true);
			}
		} else if(key.compareTo(GRAVITY_FACTOR_KEY) == 0) {
			// Same rule as in onCreate: 0 shows the disabled text, while e.g. 35 shows the factor
			// label followed by ": 35%".
			int newValue = sharedPreferences.getInt(key, GRAVITY_FACTOR_DEFAULT);
			if(newValue > 0) {
				findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + newValue + "%");
			} else {
				findPreference(key).setSummary(R.string.settings_sensors_disabled);
			}
		} else if(key.compareTo(ACCELERATION_FACTOR_KEY) == 0) {
			// Same summary rule as the gravity branch, applied to the acceleration row.
			int newValue = sharedPreferences.getInt(key, ACCELERATION_FACTOR_DEFAULT);
			if(newValue > 0) {
				findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + newValue + "%");
			} else {
				findPreference(key).setSummary(R.string.settings_sensors_disabled);
			}
		} else if(key.compareTo(TOUCH_FACTOR_KEY) == 0) {
			// Same summary rule, applied to the touch row.
			int newValue = sharedPreferences.getInt(key, TOUCH_FACTOR_DEFAULT);
			if(newValue > 0) {
				findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + newValue + "%");
			} else {
				findPreference(key).setSummary(R.string.settings_sensors_disabled);
			}
		} else if(key.compareTo(LIGHT_FACTOR_KEY) == 0) {
			// Same summary rule, applied to the light row.
			int newValue = sharedPreferences.getInt(key, LIGHT_FACTOR_DEFAULT);
			if(newValue > 0) {
				findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + newValue + "%");
			} else {
				findPreference(key).setSummary(R.string.settings_sensors_disabled);
			}
		} else if(key.compareTo(SOUND_FACTOR_KEY) == 0) {
			// Same summary rule, applied to the sound row.
			int newValue = sharedPreferences.getInt(key, SOUND_FACTOR_DEFAULT);
			if(newValue > 0) {
				findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_factor) + ": " + newValue + "%");
			} else {
				findPreference(key).setSummary(R.string.settings_sensors_disabled);
			}
		} else if(key.compareTo(SOUND_CALIBRATION_KEY) == 0) {
			// Calibration has no disabled state, so any value, 0 included, is shown in dB.
			int newValue = sharedPreferences.getInt(key, SOUND_CALIBRATION_DEFAULT);
			findPreference(key).setSummary(getResources().getString(R.string.settings_sensors_ambient_level) + ": " + newValue + "dB");
		}
	}

	@Override
	protected void onResume() {
		// Adds nothing of its own; the summaries stay current through the preference listener
		// rather than a refresh on resume.
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		//Unregister the listener
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Removing the listener matches the registration at the end of onCreate, so a destroyed
		// activity is no longer called for changes.
		super.onDestroy();
	}

}
