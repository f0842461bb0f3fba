/*
 * Tests a live wallpaper service under Robolectric. It first checks the manifest entry that offers
 * the service to the system. It then drives an engine from the service through visibility changes
 * and reads back what it drew from the shadow canvas description of its surface. Each engine test
 * stores its engine in the field and sets the engine's "mDrawingAllowed" to say whether the
 * surface can be locked. The helpers poll up to a ten-second deadline, and the @After hook joins
 * any thread still in the drawing loop so no loop outlives its test.
 */
package com.pelvozo.stormlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// Robolectric is the phone's system: it binds the service and gives the engine its surface.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class LiveWallpaperServiceTest {

	/**
	 * Each drawn frame is described with this prefix followed by the picture number, 1 to 9.
	 */
	private static final String IMG = "Bitmap for resource:com.pelvozo.stormlivewallpaper:drawable/img_";
	/**
	 * The whole 360 x 640 bitmap is the source of every draw.
	 */
	private static final String SOURCE = " taken from Rect(0, 0 - 360, 640)";

	private WallpaperService.Engine engine;

	@After
	public void hide() throws Exception {
		if (engine != null) {
			// Hiding is what ends the drawing loop, which the join below then waits for.
			engine.onVisibilityChanged(false);
			awaitDrawingStopped();
		}
	}

	@Test
	public void isOfferedToTheSystemAsLiveWallpaper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> services = pm.queryIntentServices(new Intent(
				WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

		// Exactly one wallpaper service must be declared.
		assertEquals(1, services.size());
		assertEquals(LiveWallpaperService.class.getName(), services.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, services.get(0));
		assertEquals(context.getString(R.string.app_name), info.loadLabel(pm));
		assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm));
		assertEquals(R.drawable.ic_launcher, shadowOf(info.loadThumbnail(pm)).getCreatedFromResId());
	}

	@Test
	public void drawsTheNinePicturesInTurnWhileShown() throws Exception {
		engine = createEngine(true);
		long start = SystemClock.uptimeMillis();

		engine.onVisibilityChanged(true);
		String[] frames = awaitFrames(10);
		engine.onVisibilityChanged(false);
		awaitDrawingStopped();

		for (int i = 0; i < 10; i++) {
			// i % 9 + 1 wraps, so the tenth frame (i = 9) is img_1 again. At 720 x 1600 px,
			// scaling 360 x 640 by 2.5 gives 900 wide, centred at (720 - 900) / 2 = -90.
			assertEquals(IMG + (i % 9 + 1)
					+ " at (-90.0,0.0) with height=1600.0 and width=900.0" + SOURCE, frames[i]);
		}
		// Each frame accounts for exactly 65 ms of uptime.
		assertEquals(65L * frames().length, SystemClock.uptimeMillis() - start);
	}

	@Test
	public void stopsWhenHiddenAndResumesWithTheDisplayAsItIsThen() throws Exception {
		engine = createEngine(true);
		engine.onVisibilityChanged(true);
		awaitFrames(1);

		engine.onVisibilityChanged(false);
		awaitDrawingStopped();
		// The picture count carries on across hiding, so the next frame is picture shown % 9 + 1.
		int shown = frames().length;
		// Scaling 360 x 640 by 1600 / 360 gives a height of 2844.4, centred at (720 - 2844.4) / 2
		// = -1062.2.
		RuntimeEnvironment.setQualifiers("w800dp-h360dp-xhdpi");
		engine.onVisibilityChanged(true);

		// 1600 x 720: the picture fills the width and is cropped top and bottom
		// (float rounding leaves left a hair below 0).
		assertEquals(IMG + (shown % 9 + 1) + " at (-6.1035156E-5,-1062.2223)"
				+ " with height=2844.4446 and width=1600.0" + SOURCE, awaitFrames(shown + 1)[shown]);

		// Hidden and shown again at once: the loop that was drawing gives way to the new one.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		awaitFrames(frames().length + 10);
		// After ten more frames only one thread may still be running the loop.
		await(() -> drawingThreads().size() == 1);
	}

	@Test
	public void waitsForTheSurfaceWithoutFailingAndThenDraws() throws Exception {
		engine = createEngine(false);
		long start = SystemClock.uptimeMillis();

		engine.onVisibilityChanged(true);
		// The loop goes round three times while the surface cannot be locked yet, a frame apart.
		await(() -> (Integer) ReflectionHelpers.getField(engine, "imgIndex") >= 3);
		// Three passes a frame apart span at least two 65 ms waits.
		assertTrue(SystemClock.uptimeMillis() - start >= 2 * 65);

		// From now on the surface counts as ready, so the next pass draws.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		assertTrue(awaitFrames(1)[0].startsWith(IMG));
	}

	private static WallpaperService.Engine createEngine(boolean surfaceReady) {
		WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class)
				.onCreateEngine();
		ReflectionHelpers.setField(engine, "mDrawingAllowed", surfaceReady);
		return engine;
	}

	/** The bitmaps drawn on the surface so far, one a line. */
	private String[] frames() {
		Canvas canvas = engine.getSurfaceHolder().lockCanvas();
		String description = shadowOf(canvas).getDescription();
		engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
		// An empty description means nothing was drawn, because splitting "" would give one empty
		// element.
		return description.isEmpty() ? new String[0] : description.split("\n");
	}

	private String[] awaitFrames(int count) throws Exception {
		await(() -> frames().length >= count);
		return frames();
	}

	/** The threads that are in the engine's drawing loop now. */
	private static List<Thread> drawingThreads() {
		List<Thread> threads = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement element : thread.getStackTrace()) {
				// Any thread with a frame of the engine's nested class on its stack counts as
				// drawing.
				if (element.getClassName().endsWith("$WallpaperEngine")) {
					threads.add(thread);
					break;
				}
			}
		}
		return threads;
	}

	private static void awaitDrawingStopped() throws Exception {
		for (Thread thread : drawingThreads()) {
			// Waits at most ten seconds per thread, then fails if it is still alive.
			thread.join(10000);
			assertFalse("still drawing after being hidden", thread.isAlive());
		}
	}

	private static void await(BooleanSupplier condition) throws Exception {
		// Uses wall time, polling every 10 ms; the failing assert ends the test instead of
		// hanging.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
