/*
 * Robolectric tests that build the real activity and drive its surface view through Screen, a fake
 * holder that the Display shadow gives every SurfaceView. Screen keeps the bitmaps the view's draw
 * thread posts, so tests can wait for frames and read pixels, while MediaPlayer shadows record
 * each clip's data source. Tests call screen.create before expecting frames, and tearDown destroys
 * a created surface so its draw thread ends before the next test.
 */
package com.ValmeNex.ZooAnimalsFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZooAnimalsFreeTest.Display.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZooAnimalsFreeTest {
	/**
	 * Opaque ARGB colours compared with exact equality against single probed pixels, so each must
	 * match a flat area of the drawn picture.
	 */
	static final int ZOO = 0xff4caf50, BEAR = 0xff795548, PENGUIN = 0xff212121, LION = 0xffff9800;

	ZooAnimalsFree activity;
	ZooAnimalsFreeView view;
	Screen screen;
	/**
	 * Replaced by the create listener with the shadow of each new MediaPlayer, so assertions see
	 * the player made last.
	 */
	ShadowMediaPlayer player;

	/** The host's display: lockCanvas returns null until the surface is sized, then hands out a bitmap. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * width stays 0 until create sizes the surface and returns to 0 on destroy; frames counts
		 * posts and is what frameAfter waits on.
		 */
		private int width, height, frames;
		/**
		 * drawing is the bitmap from the last lockCanvas, shown the last one posted, and first the
		 * first one posted since create cleared it.
		 */
		private Bitmap drawing, shown, first;

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			// A null canvas tells the drawer there is no surface yet; notifyAll wakes the wait in
			// create as soon as the draw thread asks, instead of after the full second.
			if (width == 0) {
				notifyAll();
				return null;
			}
			// A new bitmap for every frame leaves earlier posted frames untouched, so first and
			// shown stay readable while drawing goes on.
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
			first = first == null ? drawing : first;
			frames++;
			notifyAll();
		}

		void create(int w, int h) {
			for (SurfaceHolder.Callback c : getCallbacks()) {
				c.surfaceCreated(this);
				// The draw thread asks for a canvas before the surface is sized.
				synchronized (this) {
					// wait releases the monitor so the draw thread can enter lockCanvas; the
					// one-second timeout keeps create from hanging if it never asks.
					pause(1000);
				}
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
			// The size is set only after every callback has run, and first is cleared so that it
			// records the first frame drawn at the new size.
			synchronized (this) {
				first = null;
				width = w;
				height = h;
				notifyAll();
			}
		}

		void destroy() {
			for (SurfaceHolder.Callback c : getCallbacks()) {
				c.surfaceDestroyed(this);
			}
			synchronized (this) {
				// With width 0 any later lockCanvas returns null, and tearDown knows not to
				// destroy again.
				width = 0;
			}
		}

		/** The frame posted once n more frames have been drawn. */
		synchronized Bitmap frameAfter(int n) {
			// Only posts after the call count: with frames at 7 and n 2 it waits for the ninth
			// post, waking on each post or every 100 ms, and fails after ten seconds.
			int target = frames + n;
			long end = System.currentTimeMillis() + 10000;
			while (frames < target) {
				if (System.currentTimeMillis() > end) {
					fail("no frame drawn");
				}
				pause(100);
			}
			return shown;
		}

		private void pause(long ms) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView {
		final Screen screen = new Screen();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return screen;
		}
	}

	@Before
	public void setUp() {
		// Every clip reports a 500 ms duration and no preparation delay, so its completion comes
		// once the main looper is advanced half a second.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Descriptors become "raw" plus their start offset, so a resource's source from clip()
		// equals the player's, and resources at other offsets differ.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw" + offset);
		start();
	}

	void start() {
		// setup runs the activity through creation and resume; calling start again replaces
		// activity, view and screen with new ones.
		activity = Robolectric.buildActivity(ZooAnimalsFree.class).setup().get();
		view = (ZooAnimalsFreeView) activity.findViewById(R.id.zoo);
		screen = ((Display) Shadow.extract(view)).screen;
	}

	@After
	public void tearDown() {
		if (screen.width != 0) {
			screen.destroy();
		}
	}

	/** Picks an item of the options menu that the activity builds. */
	void choose(int id) {
		// A fresh menu filled by the activity's own inflation, so the id must be an item of
		// R.menu.main.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	void touch(float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	DataSource clip(int id) {
		AssetFileDescriptor afd = activity.getResources().openRawResourceFd(id);
		// Built from the raw descriptor the same way the player's is, so equality compares which
		// resource is playing.
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
	}

	int count(Bitmap frame, int colour) {
		int n = 0;
		for (int x = 0; x < frame.getWidth(); x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				n += frame.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	void awaitBanner() throws InterruptedException {
		View ad = activity.findViewById(R.id.ad);
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
		// work posted to it runs.
		for (int i = 0; i < 100 && ad.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void startRestoresTheSavedModeWithTheBannerHidden() {
		// Name and key must be the ones the view reads, because the next start builds a new
		// activity that should load them.
		activity.getSharedPreferences("MyGamePreferences", 0).edit()
				.putInt("Mode", ZooAnimalsFreeView.ZooAnimalThread.MODE_WHAT).commit();
		start();
		assertEquals(ZooAnimalsFreeView.ZooAnimalThread.MODE_WHAT, view.getThread().mode);
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void zooScreenDrawsTheScaledBackgroundAndInstructionsForTheFirstFrames() {
		screen.create(960, 640);
		screen.frameAfter(1);
		Bitmap first = screen.first;
		// The bottom-right pixel shows the background stretched to all of 960x640; the white and
		// black counts stand for the instructions, which are gone 50 posts later.
		assertEquals(ZOO, first.getPixel(959, 639));
		assertTrue(count(first, 0xffffffff) > 100);
		assertTrue(count(first, 0xff000000) > 100);
		Bitmap later = screen.frameAfter(50);
		assertEquals(0, count(later, 0xffffffff));
	}

	@Test
	public void touchPlaysTheClipAndShowsThePictureUntilTheClipAndTwentyFramesEnd() {
		screen.create(480, 320);
		touch(30, 120);
		assertEquals(clip(R.raw.bear_sound), player.getDataSource());
		// Twenty-five frames outlast the 20-frame minimum, so the bear stays because its clip is
		// still playing; after a second of looper time the completion has run and the background
		// is back.
		assertEquals(BEAR, screen.frameAfter(25).getPixel(240, 200));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ZOO, screen.frameAfter(2).getPixel(240, 200));
	}

	@Test
	public void bannerShowsAfterAboutOneAndAHalfSecondsOfFrames() throws InterruptedException {
		screen.create(480, 320);
		awaitBanner();
	}

	@Test
	public void leavingAndComingBack() throws InterruptedException {
		screen.create(480, 320);
		touch(30, 120);
		view.onWindowFocusChanged(false);
		touch(50, 220);
		// The test expects the penguin to replace the bear here, so after focus loss a second
		// touch gets through even in the sounds mode.
		assertEquals(PENGUIN, screen.frameAfter(2).getPixel(240, 200));

		awaitBanner();
		// Hiding the banner and regaining focus must bring it back.
		activity.setAdviewVisible(false);
		view.onWindowFocusChanged(true);
		awaitBanner();

		ZooAnimalsFreeView.ZooAnimalThread old = view.getThread();
		screen.destroy();
		// Destroying the surface must end the old thread; the next create needs a new one, which
		// draws the full-size background.
		assertFalse(old.isAlive());
		screen.create(480, 320);
		assertNotSame(old, view.getThread());
		assertEquals(ZOO, screen.frameAfter(2).getPixel(479, 319));
	}

	@Test
	public void hotspotsScaleWithTheSurface() {
		view.surfaceChanged(screen, PixelFormat.RGBA_8888, 800, 480);
		view.surfaceChanged(screen, PixelFormat.RGBA_8888, 800, 480);
		// Outside every hotspot at 480x320, inside the bear's stretched to 800x480, however often.
		touch(100, 130);
		assertEquals(clip(R.raw.bear_sound), player.getDataSource());
	}

	@Test
	public void touchOutsideEveryHotspotDoesNothing() {
		// Only surfaceChanged is called, so hotspots get their scale without a created surface or
		// any frames.
		view.surfaceChanged(screen, PixelFormat.RGBA_8888, 480, 320);
		touch(450, 20);
		assertNull(player.getDataSource());
		touch(30, 120);
		assertEquals(clip(R.raw.bear_sound), player.getDataSource());
	}

	@Test
	public void popupIsTwoThirdsOfTheHeightForThreeHundredPixelsCentredOnItsBackdrop() {
		screen.create(720, 480);
		touch(220, 190);
		Bitmap frame = screen.frameAfter(2);
		// The 200x150 lion becomes 213x160 at (254,160); its backdrop is 5 pixels larger each side.
		assertEquals(LION, frame.getPixel(256, 240));
		assertEquals(LION, frame.getPixel(360, 162));
		// The low byte is blue; above 200 means the light backdrop, since the zoo green has only
		// 0x50.
		assertTrue((frame.getPixel(251, 240) & 0xff) > 200);
		assertTrue((frame.getPixel(360, 157) & 0xff) > 200);
		assertEquals(ZOO, frame.getPixel(247, 240));
		assertEquals(ZOO, frame.getPixel(360, 153));
	}

	@Test
	public void touchDuringAClipIsIgnoredInTheSoundsModeButNotInTheWhatMode() {
		screen.create(480, 320);
		touch(30, 120);
		touch(50, 220);
		// In the sounds mode the second touch falls during the bear's clip and is dropped, so the
		// bear stays.
		assertEquals(BEAR, screen.frameAfter(2).getPixel(240, 200));

		view.getThread().setMode(ZooAnimalsFreeView.ZooAnimalThread.MODE_WHAT);
		touch(50, 220);
		assertEquals(PENGUIN, screen.frameAfter(2).getPixel(240, 200));
	}

	@Test
	public void menuModeDecidesTheNextClipAndIsRestoredAtTheNextStart() {
		choose(R.id.mode_a_says);
		// The mode is chosen before the surface is sized, and the touch after it already plays
		// that mode's clip.
		view.surfaceChanged(screen, PixelFormat.RGBA_8888, 480, 320);
		touch(30, 120);
		assertEquals(clip(R.raw.abearsays), player.getDataSource());
		start();
		assertEquals(ZooAnimalsFreeView.ZooAnimalThread.MODE_A_SAYS, view.getThread().mode);
	}

	@Test
	public void aboutBlanksTheBackgroundUntilTheNextMenuChoice() {
		View about = activity.findViewById(R.id.about_text);
		screen.create(480, 320);
		choose(R.id.about);
		assertEquals(View.VISIBLE, about.getVisibility());
		// A pixel of 0 is fully transparent: while About is shown no background is drawn.
		assertEquals(0, screen.frameAfter(2).getPixel(479, 319));
		choose(R.id.mode_sounds);
		assertEquals(View.GONE, about.getVisibility());
		assertEquals(ZOO, screen.frameAfter(2).getPixel(479, 319));
	}
}
