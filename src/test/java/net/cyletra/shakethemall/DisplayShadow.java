package net.cyletra.shakethemall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;

/**
 * Stands in for the device's display. Under Robolectric a wallpaper engine's own SurfaceHolder
 * hands out no canvas, so this shadow of WallpaperService.Engine gives every engine a holder whose
 * canvas draws into {@link #screen}; posting a frame waits for the next refresh of a 60 Hz display.
 * The render thread draws each frame while it holds the holder's lock, so a reader that takes the
 * lock sees whole frames. Like the system, it sets what isVisible() answers before it calls
 * onVisibilityChanged.
 */
@Implements(WallpaperService.Engine.class)
public class DisplayShadow {
	public static Bitmap screen;

	public static final SurfaceHolder HOLDER = (SurfaceHolder) Proxy.newProxyInstance(
			SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
			(proxy, method, args) -> {
				if (method.getName().equals("lockCanvas"))
					return new Canvas(screen);
				if (method.getName().equals("unlockCanvasAndPost"))
					Thread.sleep(16);
				return null;
			});

	private boolean visible;

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return HOLDER;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	/**
	 * Shows or hides the engine, as the system does.
	 */
	public static void visible(WallpaperService.Engine engine, boolean visible) {
		((DisplayShadow) Shadow.extract(engine)).visible = visible;
		engine.onVisibilityChanged(visible);
	}

	/**
	 * Does the system's part: binds ShakeThemAll, creates its engine on a width x height screen and
	 * shows it.
	 */
	public static WallpaperService.Engine show(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Robolectric.setupService(ShakeThemAll.class).onCreateEngine();
		engine.onCreate(HOLDER);
		engine.onSurfaceCreated(HOLDER);
		engine.onSurfaceChanged(HOLDER, PixelFormat.RGBA_8888, width, height);
		visible(engine, true);
		return engine;
	}

	/**
	 * A copy of the last whole frame.
	 */
	public static Bitmap frame() {
		synchronized (HOLDER) {
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
