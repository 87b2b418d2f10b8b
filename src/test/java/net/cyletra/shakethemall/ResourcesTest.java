/*
 * Checks that the generated R ids resolve under Robolectric to the app's own resources: a string,
 * a two-entry string array and a drawable that decodes 64 pixels wide.
 */
package net.cyletra.shakethemall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void committedIdsReachTheAppResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("disabled", res.getString(R.string.settings_sensors_disabled));
		assertArrayEquals(new String[] { "0", "1" }, res.getStringArray(R.array.background_type_values));
		// Decoding the bitmap shows that the drawable file itself is packaged, and not only its
		// id.
		assertEquals(64, BitmapFactory.decodeResource(res, R.drawable.kratos_body).getWidth());
	}
}
