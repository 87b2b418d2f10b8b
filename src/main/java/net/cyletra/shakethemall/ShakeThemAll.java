/*
 * Runs a live wallpaper in which a RenderThread draws droids over a background and moves them in
 * response to device tilt, sudden acceleration, ambient light, touch and sound level. Each
 * ShakeEngine loads its settings from shared preferences and checks which sensors exist when it is
 * built. It starts the render thread on its first surface change, and it registers sensor and
 * audio listeners only while shown, releasing them when hidden or destroyed. Sensor events,
 * touches and sound-level callbacks are scaled by per-input factors and passed to the render
 * thread. A preference change either rebuilds the scene or switches an input on or off at once.
 */
package net.cyletra.shakethemall;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.List;

public final class ShakeThemAll extends WallpaperService {
	
	public static final String APPLICATION_PATH = "/sdcard/ShakeThemAll/";
	/**
	 * Name of the private preferences file that every engine reads its settings from and listens
	 * to.
	 */
	public static final String SHARED_PREFS_NAME="shake_them_all_settings";
	
	@Override
    public final void onCreate() {
        super.onCreate();
    }
	
	@Override
    public final void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public Engine onCreateEngine() {
		return new ShakeEngine();
	}
	

	/**
	 * One wallpaper instance. A factor of zero or a missing sensor leaves that input off, because
	 * listeners are registered and unregistered behind matching factor-and-availability tests.
	 */
	public class ShakeEngine extends Engine 
	implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener, AudioEngine.OnNewSPLListener{

		/**
		 * Surface size from the last onSurfaceChanged that passed its check. It is reused when a
		 * preference change rebuilds the scene, and it stays zero before the first such call.
		 */
		private int mWidth;
		private int mHeight;
		
		/**
		 * Accelerometer x and y from the previous event, used to detect jolts.
		 */
		private float lastAccelX = 0;
		private float lastAccelY = 0;
		

		//Preferences
		private int mNbDroids = ShakeSettings.NB_DROIDS_DEFAULT;
		/**
		 * These defaults only stand until the constructor overwrites each field from stored
		 * preferences, which keeps the default when a key is absent.
		 */
		private int mDroidsSize = ShakeSettings.DROIDS_SIZE_DEFAULT;
		private String mDroidsType = ShakeSettings.DROIDS_TYPE_DEFAULT;
		private int mDroidsColor = ShakeSettings.DROIDS_COLOR_DEFAULT;
		/**
		 * The background type is stored as a string preference and is parsed to an int here and
		 * wherever it is read.
		 */
		private  int mBackgroundType = Integer.parseInt(ShakeSettings.BACKGROUND_TYPE_DEFAULT);
		/**
		 * File path of the background image, or null for the plain color, as returned by
		 * getBackgroundLocation.
		 */
		private String mBackgroundLocation = ShakeSettings.BACKGROUND_IMAGE_DEFAULT;
		private int mBackgroundColor = ShakeSettings.BACKGROUND_COLOR_DEFAULT;
		private int mGravityFactor = ShakeSettings.GRAVITY_FACTOR_DEFAULT;
		private int mAccelerationFactor = ShakeSettings.ACCELERATION_FACTOR_DEFAULT;
		private int mTouchFactor = ShakeSettings.TOUCH_FACTOR_DEFAULT;
		private int mLightFactor = ShakeSettings.LIGHT_FACTOR_DEFAULT;
		private int mSoundFactor = ShakeSettings.SOUND_FACTOR_DEFAULT;
		private int mSoundCalibration = ShakeSettings.SOUND_CALIBRATION_DEFAULT;
		
		/**
		 * Set once in the constructor from the device's sensor list and never cleared afterwards.
		 */
		private boolean mGravitySensorAvailable = false;
		private boolean mAccelerationSensorAvailable = false;
		private boolean mLightSensorAvailable = false;
		
		/**
		 * Created on show, or on a sound factor change, whenever the sound factor is above zero;
		 * null until then.
		 */
		private AudioEngine mAudioEngine = null;
		
		private RenderThread painting;
		private SensorManager mSensorManager;
		
		/**
		 * Initialized before the constructor body runs, so the constructor can register on it and
		 * read from it.
		 */
		private SharedPreferences mPrefs = 
			ShakeThemAll.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		/**
		 * Reads each setting, builds the render thread on this engine's surface holder and records
		 * which of the three sensor types the device lists. No sensor listener is registered here;
		 * that waits for onVisibilityChanged.
		 */
		ShakeEngine(){
			//Preferences
			mPrefs.registerOnSharedPreferenceChangeListener(ShakeEngine.this);
			
			mNbDroids = mPrefs.getInt(ShakeSettings.NB_DROIDS_KEY, mNbDroids);
			mDroidsSize = mPrefs.getInt(ShakeSettings.DROIDS_SIZE_KEY, mDroidsSize);
			mDroidsType = mPrefs.getString(ShakeSettings.DROIDS_TYPE_KEY, mDroidsType);
			mDroidsColor = mPrefs.getInt(ShakeSettings.DROIDS_COLOR_KEY, mDroidsColor);
			// mBackgroundType+"" supplies the current default as text, since this preference is
			// stored as a string.
			mBackgroundType = Integer.parseInt(mPrefs.getString(ShakeSettings.BACKGROUND_TYPE_KEY, mBackgroundType+""));
			mBackgroundLocation = getBackgroundLocation();
			mBackgroundColor = mPrefs.getInt(ShakeSettings.BACKGROUND_COLOR_KEY, mBackgroundColor);
			mGravityFactor = mPrefs.getInt(ShakeSettings.GRAVITY_FACTOR_KEY, mGravityFactor);
			mAccelerationFactor = mPrefs.getInt(ShakeSettings.ACCELERATION_FACTOR_KEY, mAccelerationFactor);
			mTouchFactor = mPrefs.getInt(ShakeSettings.TOUCH_FACTOR_KEY, mTouchFactor);
			mLightFactor = mPrefs.getInt(ShakeSettings.LIGHT_FACTOR_KEY, mLightFactor);
			mSoundFactor = mPrefs.getInt(ShakeSettings.SOUND_FACTOR_KEY, mSoundFactor);
			mSoundCalibration = mPrefs.getInt(ShakeSettings.SOUND_CALIBRATION_KEY, mSoundCalibration);
						
			SurfaceHolder holder = getSurfaceHolder();
			// The thread is only built here; onSurfaceChanged starts it once the surface size is
			// known.
			painting = new RenderThread(holder);
			
			//Detect available sensors
			mSensorManager = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
			
			// Sensor types other than orientation, accelerometer and light are ignored.
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
			for (int i=0; i<sensors.size(); i++){
				Sensor s = sensors.get(i);
				if (s.getType() == Sensor.TYPE_ORIENTATION)
					mGravitySensorAvailable = true;
				else if (s.getType() == Sensor.TYPE_ACCELEROMETER)
					mAccelerationSensorAvailable = true;
				else if (s.getType() == Sensor.TYPE_LIGHT)
					mLightSensorAvailable = true;
			}
		}

		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public final void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION){
				// Orientation values[1] and values[2] are pitch and roll in degrees, each scaled
				// by the gravity factor; with a factor of 2, a pitch of 10 sends 20.
				painting.updateOrientation(event.values[1]*mGravityFactor, event.values[2]*mGravityFactor);
			}
			else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				// An impulse is sent only when either axis moves by more than 1 since the last
				// event. The impulse is previous minus current, e.g. 0.2 then 1.5 gives -1.3 *
				// factor. The last values are updated on every event, so slow drift never triggers
				// a push. They are NaN after each show, so the first reading only sets them.
				if (Math.abs(lastAccelX -event.values[0]) > 1 
						|| Math.abs(lastAccelY -event.values[1]) > 1)
					painting.applyImpulse((lastAccelX-event.values[0])* mAccelerationFactor, (lastAccelY-event.values[1])* mAccelerationFactor); 
				lastAccelX = event.values[0];
				lastAccelY = event.values[1];
			}
			else if(event.sensor.getType() == Sensor.TYPE_LIGHT && mLightFactor>0){
				// A factor of 100 would make the divisor (100-100)*100 zero, so it is capped at
				// 99, which also changes the stored field. For example, a factor of 50 and a
				// reading of 1000 lux give 1000/(50*100) = 0.2, while a factor of 99 gives
				// 1000/100 = 10.
				if (mLightFactor==100)
					mLightFactor=99;
				painting.updateLightIntensity(event.values[0]/((100-mLightFactor)*100));
			}
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this call the engine receives no onTouchEvent calls.
			setTouchEventsEnabled(true);
		}
		
		@Override
        public void onDestroy() {
            super.onDestroy();
            painting.stopPainting();
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            
          //Unregister sensors listeners
			if (mGravityFactor>0 && mGravitySensorAvailable)
				mSensorManager.unregisterListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
			if (mAccelerationFactor>0 && mAccelerationSensorAvailable)
				mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			if (mLightFactor > 0 && mLightSensorAvailable)
				mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));
			if (mSoundFactor > 0 && mAudioEngine != null)
				mAudioEngine.stop_engine();
        }
		
		@Override
        public void onVisibilityChanged(boolean visible) {
            // When shown, registers a listener at UI rate for each enabled and present sensor,
            // starts a new AudioEngine when sound is on, then resumes drawing. When hidden, pauses
            // drawing before releasing those listeners and stopping the audio engine.
            if (visible) {	
            	lastAccelX = lastAccelY = Float.NaN;
            	//Register sensors listeners
    			if (mGravityFactor>0 && mGravitySensorAvailable)
    				mSensorManager.registerListener(ShakeEngine.this, 
    						mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_UI);
    			if (mAccelerationFactor>0 && mAccelerationSensorAvailable)
    				mSensorManager.registerListener(ShakeEngine.this, 
    						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
    			if (mLightFactor > 0 && mLightSensorAvailable)
    				mSensorManager.registerListener(ShakeEngine.this, 
    						mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),SensorManager.SENSOR_DELAY_UI);
    			if (mSoundFactor > 0){
    				// A new audio engine is made on every show, and the hidden branch stops it
    				// again.
    				mAudioEngine = new AudioEngine(this);
    				mAudioEngine.start_engine();
    			}
										
                painting.resumePainting();
            } else {
                painting.pausePainting();
                
              //Unregister sensors listeners
    			if (mGravityFactor>0 && mGravitySensorAvailable)
    				mSensorManager.unregisterListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
    			if (mAccelerationFactor>0 && mAccelerationSensorAvailable)
    				mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    			if (mLightFactor > 0 && mLightSensorAvailable)
    				mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));
    			if (mSoundFactor > 0)
    				mAudioEngine.stop_engine();
            }
        }
		
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            
        	super.onSurfaceChanged(holder, format, width, height);
        	
        	// The first call always passes, since the thread is not yet running; after that,
        	// changes that arrive while hidden are skipped. The background path is re-read each
        	// time, so an image that has gone missing falls back to the plain color.
        	if ((!painting.run) || (isVisible())){
        		
        		mWidth = width;
                mHeight = height;
                mBackgroundLocation = getBackgroundLocation();
                
                Log.i("ShakeThemAll", "onSurfaceChanged - Already visible: " + isVisible() + " - Background: " + mBackgroundLocation);
                
                //Only update surface size if the engine is already running
                if (painting.run)
                	painting.updateOrientation(mWidth, mHeight, mBackgroundType, 
                			mBackgroundLocation, mBackgroundColor);                 
                
                else{ //First run
                	
        	        
                	// Load Droids icons
                	Skin skin = loadSkin();
                	        	
                	// On the first run, the size, droid count, background and skin are handed to
                	// the thread before it is started.
                	painting.setSurfaceSize(mWidth, mHeight, mNbDroids, 
                			mBackgroundType, mBackgroundLocation, mBackgroundColor, skin);
                	// Any exception thrown by start is caught and ignored.
                	try{painting.start(); }
					catch (Exception e){}
                	       	
                }
        	}

        }	
        /**
         * Returns the file path of the chosen background image, or null to draw the plain color. A
         * null preference, a null or empty cursor or a path that is not on disk all give null.
         */
        private String getBackgroundLocation() {
            //Gets the image URI and the image file path
            String pictureURI = mPrefs.getString(ShakeSettings.BACKGROUND_IMAGE_KEY, 
            		ShakeSettings.BACKGROUND_IMAGE_DEFAULT);
            
            Log.i("ShakeThemAll", "Background: " + pictureURI);
            String picturePath;
            if (pictureURI != null){ //not plain color
            	// Queries the picture's content URI with all columns; the DATA column holds the
            	// file path on disk.
            	Cursor cursor = getContentResolver().query(
                		Uri.parse(pictureURI),
                		null,
                		null,
                		null,
                		null);            
                if (cursor == null) {
                	Log.i("ShakeThemAll", "Can't find background image, switching to plain color...");
                	
                	//Can't find the file, display plain color instead
                	picturePath = null;
                } else {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // An empty cursor gives null because moveToFirst returns false.
                picturePath = cursor.moveToFirst() ? cursor.getString(idx) : null;
                cursor.close();
                
                if (picturePath == null || !new File(picturePath).exists()){
                	Log.i("ShakeThemAll", "Can't find background image, switching to plain color...");
                	
                	//Can't find the file, display plain color instead
                	picturePath = null;
                }
                }
            }
            else //plain color
            	picturePath = null;
            
            return picturePath;
        }
        /**
         * Starts from the default skin built from size and color, so any failure still leaves a
         * usable skin. For a non-default type it tries the app's resources, then the SD card,
         * logging each exception and keeping the previous skin.
         */
        private Skin loadSkin(){
        	
        	//Load default skin in case we face resources/SDCard problems
        	Skin skin = SkinManager.loadDefault(ShakeThemAll.this.getResources(), 
        			mDroidsSize, mDroidsColor);
        	
        	//Try loading skin from resources or SDCard
        	if (!mDroidsType.equals(ShakeSettings.DROIDS_TYPE_DEFAULT)){
             	try {
             		//First try : load skin from resources
         			skin = SkinManager.loadFromResources(ShakeThemAll.this.getResources(),
         					mDroidsType, mDroidsSize);
 				} 
             	catch (Exception exp) {
 					Log.i("ShakeThemAll", exp.getMessage());
 					try {
 						//Second try : load skin from SDCard
 	             		skin = SkinManager.loadFromSDCard(
 	             				mDroidsType, mDroidsSize);
 					} catch (Exception exp1) {
 						Log.i("ShakeThemAll", exp1.getMessage() + " - Loading default skin...");
 					}
 				}
             	
             }
        	
        	return skin;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Asks the thread to stop, then joins it, retrying after each interrupt, so that
            // drawing has ended before the surface goes away.
            super.onSurfaceDestroyed(holder);
            boolean retry = true;
            painting.stopPainting();
            while (retry) {
                try {
                    painting.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
        }
        
        @Override
        public void onTouchEvent(MotionEvent event){
        	// Applies a radial impulse centered on the touch point and scaled by the touch factor;
        	// a factor of 0 turns touch off.
        	if (mTouchFactor>0)
        		painting.applyRadialImpulse(event.getX(), event.getY(), mTouchFactor);
        	super.onTouchEvent(event);
        }
        
        @Override
		public void SPLChanged(float value) {
        	// The sound level above the calibration is scaled by the sound factor as a percentage.
        	// For example, a level of 70, a calibration of 50 and a factor of 50 give (20*50)/100
        	// = 10, which is sent as a shake. Results above 30 return without any call, and 0.5 or
        	// below sends 0.
        	float factor = ((value - mSoundCalibration) * mSoundFactor)/100;
        	if (factor > 30)
        		return;
        	if (factor > 0.5){
        		painting.applyShakeImpulse(factor); }
			else{
				painting.applyShakeImpulse(0);
			}
			
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Visual settings set this flag and rebuild the scene below. Sensor factors register
			// (while shown) or unregister at once instead. Touch factor and calibration are only
			// stored and are read on the next event.
			boolean restartNeeded = false;
			if(key.compareTo(ShakeSettings.NB_DROIDS_KEY)==0){
        		int newNbDroids = mPrefs.getInt(ShakeSettings.NB_DROIDS_KEY, mNbDroids);
        		if(mNbDroids != newNbDroids){
        			mNbDroids = newNbDroids;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.DROIDS_SIZE_KEY)==0){
        		int newDroidsSize = mPrefs.getInt(ShakeSettings.DROIDS_SIZE_KEY, mDroidsSize);
        		if(mDroidsSize != newDroidsSize){
        			mDroidsSize = newDroidsSize;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.DROIDS_TYPE_KEY)==0){
        		String newDroidsType = mPrefs.getString(ShakeSettings.DROIDS_TYPE_KEY, mDroidsType);
        		if(!mDroidsType.equals(newDroidsType)){
        			mDroidsType = newDroidsType;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.DROIDS_COLOR_KEY)==0){
        		int newDroidsColor = mPrefs.getInt(ShakeSettings.DROIDS_COLOR_KEY, mDroidsColor);
        		if(mDroidsColor != newDroidsColor){
        			mDroidsColor = newDroidsColor;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.BACKGROUND_TYPE_KEY)==0){
        		int newBackgroundType = Integer.parseInt(
        				mPrefs.getString(ShakeSettings.BACKGROUND_TYPE_KEY, mBackgroundType+""));
        		if(mBackgroundType != newBackgroundType){
        			mBackgroundType = newBackgroundType;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.BACKGROUND_IMAGE_KEY)==0){
        		String newBackgroundLocation = getBackgroundLocation();
        		if(mBackgroundLocation != newBackgroundLocation){
        			mBackgroundLocation = newBackgroundLocation;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.BACKGROUND_COLOR_KEY)==0){
        		int newBackgroundColor = mPrefs.getInt(ShakeSettings.BACKGROUND_COLOR_KEY, mBackgroundColor);
        		if(mBackgroundColor != newBackgroundColor){
        			mBackgroundColor = newBackgroundColor;
        			restartNeeded = true;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.GRAVITY_FACTOR_KEY)==0){
        		int newGravityFactor = mPrefs.getInt(ShakeSettings.GRAVITY_FACTOR_KEY, mGravityFactor);
        		if(newGravityFactor != mGravityFactor){
        			mGravityFactor = newGravityFactor;
        			//Register sensor listener
        			if (mGravityFactor > 0 && mGravitySensorAvailable)
        			{
        				// While hidden, onVisibilityChanged registers it on the next show.
        				if (isVisible())
        					mSensorManager.registerListener(ShakeEngine.this,
        							mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_UI);
        			}
        			else
        			{
        				// Passes zero tilt in place of the last reading before the listener is
        				// released.
        				painting.updateOrientation(0, 0);
        				if (mGravitySensorAvailable)
        					mSensorManager.unregisterListener(ShakeEngine.this,
        							mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
        			}
        		}
        	}
        	else if(key.compareTo(ShakeSettings.ACCELERATION_FACTOR_KEY)==0){
        		int newAccelerationFactor = mPrefs.getInt(ShakeSettings.ACCELERATION_FACTOR_KEY, mAccelerationFactor);
        		if(newAccelerationFactor != mAccelerationFactor){
        			mAccelerationFactor = newAccelerationFactor;
        			//Register sensor listener
        			if (mAccelerationFactor > 0 && mAccelerationSensorAvailable && isVisible())
        				mSensorManager.registerListener(ShakeEngine.this, 
        						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
        			else if (mAccelerationSensorAvailable)
        				mSensorManager.unregisterListener(ShakeEngine.this, 
        						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        		}
        	}
        	else if(key.compareTo(ShakeSettings.TOUCH_FACTOR_KEY)==0){
        		int newTouchFactor = mPrefs.getInt(ShakeSettings.TOUCH_FACTOR_KEY, mTouchFactor);
        		if(newTouchFactor != mTouchFactor){
        			mTouchFactor = newTouchFactor;
        		}
        	}
        	else if(key.compareTo(ShakeSettings.LIGHT_FACTOR_KEY)==0){
        		int newLightFactor = mPrefs.getInt(ShakeSettings.LIGHT_FACTOR_KEY, mLightFactor);
        		if(newLightFactor != mLightFactor){
        			mLightFactor = newLightFactor;
        			//Register sensor listener
        			if (mLightFactor > 0 && mLightSensorAvailable && isVisible())
        				mSensorManager.registerListener(ShakeEngine.this, 
        						mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),SensorManager.SENSOR_DELAY_UI);
        			else if (mLightSensorAvailable)
        				mSensorManager.unregisterListener(ShakeEngine.this, 
        						mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));
        		}
        	}
        	else if(key.compareTo(ShakeSettings.SOUND_FACTOR_KEY)==0){
        		int newSoundFactor = mPrefs.getInt(ShakeSettings.SOUND_FACTOR_KEY, mSoundFactor);
        		if(newSoundFactor != mSoundFactor){
        			mSoundFactor = newSoundFactor;
        			//Register sound listener
        			if (mAudioEngine != null)
        				mAudioEngine.stop_engine();
        			if (mSoundFactor > 0)
        			{
        				mAudioEngine = new AudioEngine(this);
        				// While hidden, onVisibilityChanged starts a new one on the next show.
        				if (isVisible())
        					mAudioEngine.start_engine();
        			}
        			else
        			{
        				// Sends a zero shake, as SPLChanged does for quiet input, since no further
        				// levels will arrive.
        				painting.applyShakeImpulse(0);
        			}
        		}
        	}
        	else if(key.compareTo(ShakeSettings.SOUND_CALIBRATION_KEY)==0){
        		int newSoundCalibration = mPrefs.getInt(ShakeSettings.SOUND_CALIBRATION_KEY, mSoundCalibration);
        		if(newSoundCalibration != mSoundCalibration){
        			mSoundCalibration = newSoundCalibration;        			
        		}
        	}
        	
        	// Rebuilds with the stored surface size. The skin is reloaded for the new type, size
        	// or color, and the background path is re-read, before setSurfaceSize and start run.
        	if(restartNeeded){
        		// Load Droids icons
            	Skin skin = loadSkin();
            	        	
            	mBackgroundLocation = getBackgroundLocation();
            	
            	painting.setSurfaceSize(mWidth, mHeight, mNbDroids, mBackgroundType,
            			mBackgroundLocation, mBackgroundColor, skin);
            	try{painting.start(); }
				catch (Exception e){}
        	}
		}	

	}

}
