/*
 * Builds a Skin from four bitmaps keyed "body", "left_arm", "right_arm" and "leg", loaded either
 * from packaged drawables named after the skin or from PNG files in a per-skin folder under
 * ShakeThemAll.APPLICATION_PATH, each scaled by a percentage. loadDefault loads the "droid"
 * drawables and tints every part with a theme colour through changeColors, turning any failure
 * into a null result. listSkinsFromSDCard returns the folder names that hold all four files
 * loadFromSDCard reads, so its entries can be passed straight to that loader.
 */
package net.cyletra.shakethemall;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.Hashtable;

public class SkinManager {

	/**
	 * Returns null instead of throwing when any part is missing or scaling fails, for example when
	 * size 0 gives zero-width bitmaps, so callers must check for null. size is a percentage of the
	 * drawable dimensions and color is the tint applied to every part.
	 */
	public static Skin loadDefault(Resources resources, int size, int color) {
		Skin skin = null;
		Bitmap bitmap;

		try {
			skin = loadFromResources(resources, "droid", size);
			
			// The keys read here must match the ones loadFromResources puts, and each tinted copy
			// replaces the untinted bitmap under the same key.
			bitmap = skin.getBitmap("body");
			bitmap = changeColors(bitmap, color);
			skin.putBitmap("body", bitmap);

			bitmap = skin.getBitmap("left_arm");
			bitmap = changeColors(bitmap, color);
			skin.putBitmap("left_arm", bitmap);

			bitmap = skin.getBitmap("right_arm");
			bitmap = changeColors(bitmap, color);
			skin.putBitmap("right_arm", bitmap);

			bitmap = skin.getBitmap("leg");
			bitmap = changeColors(bitmap, color);
			skin.putBitmap("leg", bitmap);
		} catch (Exception e) {
			skin = null;
		}

		return skin;
	}


	// Allow changing colors of black and white assets to match theme color
	private static Bitmap changeColors(Bitmap bitmap, int to_color ) {
		// Writes into a mutable copy: at size 100 the scaled bitmap is the decoded, immutable one.
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int a;
		int r, g, b;
		int _r, _g, _b;

		int color;
		// Visits each pixel with getPixel and setPixel, so the cost grows with width times height.
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				color = bitmap.getPixel(x, y);
				a = Color.alpha(color);
				r = Color.red(color);
				g = Color.green(color);
				b = Color.blue(color);
				
				_r = Color.red(to_color);
				_g = Color.green(to_color);
				_b = Color.blue(to_color);

				// Each channel c maps to t + (255 - t) * c / 255 with target channel t: black
				// becomes the target colour, white stays white and greys fall between, while alpha
				// is kept. With t = 100 and c = 128, 155 * 128 / 255 is 77 by integer division,
				// giving 177.
				bitmap.setPixel(x, y, Color.argb(a, ((255-_r)*r/255)+_r, ((255-_g)*g/255)+_g, ((255-_b)*b/255)+_b));
			}
		}

		return bitmap;
	}

	public static Skin loadFromResources(Resources resources, String skin_name, int size) throws Exception {
		Hashtable<String,Bitmap> table = new Hashtable<String,Bitmap>();
		Bitmap bitmap;
		int resource;

		// Lowercases and turns spaces into underscores, so "My Skin" looks up drawables such as
		// "my_skin_body".
		String skinName = skin_name.toLowerCase().replaceAll(" ", "_");

		// Body
		resource = resources.getIdentifier("net.cyletra.shakethemall:drawable/" + skinName + "_body", null, null);
		// getIdentifier returns 0 when no drawable has that name; the exception drops any parts
		// already loaded.
		if(resource == 0) throw new Exception ("Identifier '" + skinName + "_body" + "' not found from resources...");
		bitmap = BitmapFactory.decodeResource(resources, resource);
		// size is a percentage applied with integer arithmetic: a 200 pixel wide part at size 75
		// becomes 200 * 75 / 100 = 150 pixels, and size 100 keeps the decoded dimensions.
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*size/100, bitmap.getHeight()*size/100, true);
		table.put("body", bitmap);
		
		// Left Arm
		resource = resources.getIdentifier("net.cyletra.shakethemall:drawable/" + skinName + "_left_arm", null, null);
		if(resource == 0) throw new Exception ("Identifier '" + skinName + "_left_arm" + "' not found from resources...");
		bitmap = BitmapFactory.decodeResource(resources, resource);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*size/100, bitmap.getHeight()*size/100, true);
		table.put("left_arm", bitmap);
		
		// Right Arm
		resource = resources.getIdentifier("net.cyletra.shakethemall:drawable/" + skinName + "_right_arm", null, null);
		if(resource == 0) throw new Exception ("Identifier '" + skinName + "_right_arm" + "' not found from resources...");
		bitmap = BitmapFactory.decodeResource(resources, resource);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*size/100, bitmap.getHeight()*size/100, true);
		table.put("right_arm", bitmap);
		
		// Leg
		resource = resources.getIdentifier("net.cyletra.shakethemall:drawable/" + skinName + "_leg", null, null);
		if(resource == 0) throw new Exception ("Identifier '" + skinName + "_leg" + "' not found from resources...");
		bitmap = BitmapFactory.decodeResource(resources, resource);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*size/100, bitmap.getHeight()*size/100, true);
		table.put("leg", bitmap);

		return new Skin(table);
	}

	public static Skin loadFromSDCard(String skin_name, int size) throws Exception {
		Hashtable<String,Bitmap> table = new Hashtable<String,Bitmap>();
		Bitmap bitmap;

		// Files from the card are scaled half again as much as drawables: at size 100 a 200 pixel
		// wide PNG becomes 300 pixels, and the int cast truncates, so 201 pixels gives 301.
		float cardSize = size*1.5f;
		
		// Body
		bitmap = BitmapFactory.decodeFile(ShakeThemAll.APPLICATION_PATH + "skins/" + skin_name + "/droid_body.png");
		if(bitmap == null) throw new Exception ("Identifier '" + skin_name + "_body" + "' not found from SDCard...");
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*cardSize/100), (int)(bitmap.getHeight()*cardSize/100), true);
		table.put("body", bitmap);
		
		// Left Arm
		bitmap = BitmapFactory.decodeFile(ShakeThemAll.APPLICATION_PATH + "skins/" + skin_name + "/droid_left_arm.png");
		if(bitmap == null) throw new Exception ("Identifier '" + skin_name + "_left_arm" + "' not found from SDCard...");
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*cardSize/100), (int)(bitmap.getHeight()*cardSize/100), true);
		table.put("left_arm", bitmap);
		
		// Right Arm
		bitmap = BitmapFactory.decodeFile(ShakeThemAll.APPLICATION_PATH + "skins/" + skin_name + "/droid_right_arm.png");
		if(bitmap == null) throw new Exception ("Identifier '" + skin_name + "_right_arm" + "' not found from SDCard...");
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*cardSize/100), (int)(bitmap.getHeight()*cardSize/100), true);
		table.put("right_arm", bitmap);
		
		// Leg
		bitmap = BitmapFactory.decodeFile(ShakeThemAll.APPLICATION_PATH + "skins/" + skin_name + "/droid_leg.png");
		if(bitmap == null) throw new Exception ("Identifier '" + skin_name + "_leg" + "' not found from SDCard...");
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*cardSize/100), (int)(bitmap.getHeight()*cardSize/100), true);
		table.put("leg", bitmap);

		return new Skin(table);
	}

	/**
	 * Entries of the skins folder, including plain files, are kept only when all four part files
	 * exist beneath them, and the order given by File.list is preserved.
	 */
	public static String[] listSkinsFromSDCard() {
		int index;
		String[] skins;
		File fd;

		fd = new File(ShakeThemAll.APPLICATION_PATH + "skins/");
		skins = fd.list();
		// File.list returns null when the folder is missing or cannot be read, which gives an
		// empty array here.
		if(skins == null) return new String[0];
		
		int found = 0;
		for(int i=0; i<skins.length; i++) {
			// check for skin files. if all exists, add them in the list.
			fd = new File (ShakeThemAll.APPLICATION_PATH + "skins/" + skins[i] + "/droid_body.png");
			if(!fd.exists()) {
				// Rejected names are set to null in place so the copy below can skip them.
				skins[i] = null;
				continue;
			}
			
			fd = new File (ShakeThemAll.APPLICATION_PATH + "skins/" + skins[i] + "/droid_left_arm.png");
			if(!fd.exists()) {
				skins[i] = null;
				continue;
			}
			
			fd = new File (ShakeThemAll.APPLICATION_PATH + "skins/" + skins[i] + "/droid_right_arm.png");
			if(!fd.exists()) {
				skins[i] = null;
				continue;
			}
			
			fd = new File (ShakeThemAll.APPLICATION_PATH + "skins/" + skins[i] + "/droid_leg.png");
			if(!fd.exists()) {
				skins[i] = null;
				continue;
			}
			
			found++;
		}
		
		// found counts only the surviving names, so the result has no gaps or trailing nulls.
		String[] result = new String[found];
		index = 0;
		for(int i=0; i<skins.length; i++) {
			if(skins[i] != null) {
				result[index] = skins[i];
				index++;
			}
		}

		return result;
	}

} // class
