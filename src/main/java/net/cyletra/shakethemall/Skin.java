/*
 * Holds a droid skin's bitmaps, keyed by object name.
 */
package net.cyletra.shakethemall;

import android.graphics.Bitmap;

import java.util.Hashtable;

public class Skin {
	
	private Hashtable<String, Bitmap> mBitmaps = new Hashtable<String, Bitmap>();  
	
	Skin(Hashtable<String, Bitmap> bitmaps) {
		mBitmaps = bitmaps;
	}
	
	/**
	 * Returns null for a name that has no bitmap.
	 */
	public Bitmap getBitmap(String object) {
		return mBitmaps.get(object);
	}

	public void putBitmap(String object, Bitmap bitmap) {
		mBitmaps.put(object, bitmap);
	}

}
