/*
 * Drives MainActivity under Robolectric, started from the package's launch intent, and checks its
 * surface view's fields, drawn frames and music. Every test calls launch first. launch builds the
 * activity through setup and takes the view from the content frame. leave then tears the activity
 * down unless the test already did. Frames come from the ShadowPhoneSurfaceView extracted from the
 * view. The view's drawing thread runs beside the test thread, so waitFor polls until a condition
 * holds. tap, touch and drawFortune send MotionEvents to the view, and now_flg shows its screen: 0
 * for the title, 2 while shuffling, 1 for a fortune.
 */
package com.calmerio.mahokuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run through MainActivity as a phone's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each screen picks its track from one of these lists, so playing() must return a member of
	 * the matching list.
	 */
	static final List<String> TITLE_TRACKS = Arrays.asList("nv_tt", "tw014", "tw021", "tw024");
	static final List<String> FORTUNE_TRACKS = Arrays.asList("cp02", "cp03");
	static final List<String> DRAW_TRACKS = Arrays.asList("st006", "st010a", "st015", "st016");
	/**
	 * Frame pixels are compared to these colours by exact equality.
	 */
	static final int TILE = Color.rgb(0x7E, 0xC8, 0xE3);
	static final int HIKU = Color.rgb(0xE0, 0x30, 0x2E);

	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.MySurfaceView view;

	void launch() {
		Context context = RuntimeEnvironment.getApplication();
		// Asserting the component's class checks that the manifest makes MainActivity the launcher
		// activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the lifecycle through resume and visible, so the view gets laid out in a
		// window, which creates its surface.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// This holds only while the activity's content view is the surface view itself.
		view = (MainActivity.MySurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void leave() {
		// Skips activities a test has already destroyed, as
		// leavingEndsTheThreadAndFreesPlayerAndImages does.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		// The deadline is 5,000,000,000 ns, that is 5 s, and the failure message names what was
		// awaited.
		long end = System.nanoTime() + 5_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Bitmap frame() {
		// The cast holds only while ShadowPhoneSurfaceView is the shadow in use for SurfaceView.
		ShadowPhoneSurfaceView surface = Shadow.extract(view);
		return surface.lastFrame();
	}

	/** The first frame that the drawing thread posts after surfaceCreated's white one. */
	Bitmap drawnFrame() {
		// frame() copies the bitmap on each call. A non-white top-left pixel means the drawing
		// thread has posted over the white first frame.
		waitFor("frames from the drawing thread", () -> frame() != null && frame().getPixel(0, 0) != Color.WHITE);
		return frame();
	}

	/** The track that view.now_playing names, after checking that it plays and its toast. */
	String playing() {
		// now_playing indexes bgm_indexes, and the expected toast text is built from the track's
		// entry in bgm_names.
		String track = view.bgm_indexes[view.now_playing];
		assertTrue(track + " plays", view.mp.isPlaying());
		assertEquals("♪" + view.bgm_names.get(track) + " composed by Hoshino", ShadowToast.getTextOfLatestToast());
		return track;
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void drawFortune() {
		int w = view.scr_w;
		int h = view.scr_h;
		// The draw button's bottom edge is at h/5*3, so with h = 800 this taps y = 475, just
		// inside the button, at the middle of the width.
		tap(w / 2, h / 5 * 3 - 5);
		assertEquals(2, view.now_flg);
		// now_flg changes off the test thread. idle then runs the main-looper tasks that start the
		// draw track and show its toast.
		waitFor("the fortune", () -> view.now_flg == 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start: a surface, a title track with its toast, and frames from the drawing thread. Run
	 * alone, this is the app's start: it leaves target/screen.png. */
	@Test
	public void start() throws Exception {
		launch();
		assertTrue(view.t.isAlive());
		assertTrue(TITLE_TRACKS.contains(playing()));
		drawnFrame();
		// The pause lets more frames post before leave destroys the surface, which writes the last
		// frame to target/screen.png.
		Thread.sleep(2000);
	}

	@Test
	public void titleScreenShowsTilesAndTheDrawButton() {
		launch();
		Bitmap frame = drawnFrame();
		int w = view.scr_w;
		int h = view.scr_h;
		// The button is drawn 0.5w wide with its image's aspect ratio and its bottom at h/5*3.
		// With w = 480 and a 200×100 image, it is 120 px tall, so top = h/5*3 − 120.
		int top = h / 5 * 3 - (int) (w * 0.5 * view.hiku_img.getHeight() / view.hiku_img.getWidth());
		// These samples are a few pixels inside the button's top-left and bottom-right corners.
		assertEquals(HIKU, frame.getPixel((int) (w * 0.3) + 3, top + 3));
		assertEquals(HIKU, frame.getPixel((int) (w * 0.7) - 4, h / 5 * 3 - 4));
		int tiles = 0;
		// Counts the TILE pixels along row 50. More than half the width shows the tiled
		// background.
		for (int x = 0; x < w; x++) {
			tiles += frame.getPixel(x, 50) == TILE ? 1 : 0;
		}
		assertTrue("tiles behind the stars: " + tiles, tiles > w / 2);
	}

	@Test
	public void tapOnAStarStopsItsSidewaysSpeed() {
		launch();
		for (MainActivity.Star star : view.stars) {
			// Stacks every star at (40, 40), so a tap there lands on all of them.
			star.posX = 40;
			star.posY = 40;
		}
		// The tap at (300, 400) hits no star and leaves every speed positive. The tap at (40, 40)
		// stops only stars[0] and keeps the title screen.
		tap(300, 400);
		for (MainActivity.Star star : view.stars) {
			assertTrue(star.vx > 0);
		}
		tap(40, 40);
		assertEquals(0, view.stars[0].vx);
		assertTrue(view.stars[1].vx > 0);
		assertEquals(0, view.now_flg);
	}

	@Test
	public void drawButtonShufflesThenShowsAFortuneWithADrawTrack() {
		launch();
		drawFortune();
		assertTrue(view.now_omikuji >= 0 && view.now_omikuji <= 7);
		assertTrue(DRAW_TRACKS.contains(playing()));
	}

	@Test
	public void dragMovesTheFortuneSlip() {
		launch();
		drawFortune();
		float x = view.m_iX;
		float y = view.m_iY;
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_MOVE, 180, 140);
		// The slip moves by exactly the pointer's travel, (+30, −10), so the delta is zero.
		assertEquals(x + 30, view.m_iX, 0);
		assertEquals(y - 10, view.m_iY, 0);
	}

	@Test
	public void backButtonReturnsToTheTitleWithATitleTrack() {
		launch();
		drawFortune();
		int bottom = view.scr_h - 5;
		// A tap just right of modoru_img's width misses the back button and stays on the fortune.
		// The tap at x = 10 hits it and returns to the title.
		tap(view.modoru_img.getWidth() + 10, bottom - 5);
		assertEquals(1, view.now_flg);
		tap(10, bottom - 5);
		assertEquals(0, view.now_flg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TITLE_TRACKS.contains(playing()));
	}

	@Test
	public void endedTrackIsFollowedByTheScreensNextTrack() {
		launch();
		MediaPlayer first = view.mp;
		// Advancing the main-looper clock 100 ms past the track's length completes it. A new
		// player then replaces the first one. Title tracks do not loop, but the fortune track that
		// follows a draw track does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first.getDuration() + 100));
		assertTrue(view.mp != first);
		assertTrue(TITLE_TRACKS.contains(playing()));
		assertFalse(view.mp.isLooping());

		drawFortune();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.mp.getDuration() + 100));
		assertTrue(FORTUNE_TRACKS.contains(playing()));
		assertTrue(view.mp.isLooping());
	}

	@Test
	public void menuItemOpensTheFortunePageAndCloses() {
		launch();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://omikuji.example/"), started.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingEndsTheThreadAndFreesPlayerAndImages() throws Exception {
		launch();
		Thread thread = view.t;
		MediaPlayer player = view.mp;
		Bitmap tile = view.back_img;
		Bitmap slip = view.omikuji_img[7];
		// The screen is still busy with another frame, so the drawing thread waits in lockCanvas
		// when the app is left.
		CountDownLatch busy = new CountDownLatch(1);
		new Thread(() -> {
			Canvas canvas = view.getHolder().lockCanvas();
			busy.countDown();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			} finally {
				view.getHolder().unlockCanvasAndPost(canvas);
			}
		}).start();
		// await guarantees the other thread holds the surface lock before the drawing thread's
		// state is checked. ReentrantLock parks blocked threads, so that state reads WAITING.
		busy.await();
		waitFor("the drawing thread to wait for the surface", () -> thread.getState() == Thread.State.WAITING);
		controller.pause().stop().destroy();
		// After teardown the drawing thread must end within 1 s. The player must be in the END
		// state, and the bitmaps must be recycled.
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertNull(view.t);
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		assertTrue(tile.isRecycled());
		assertTrue(slip.isRecycled());
	}

	@Test
	public void returningAfterLeavingDrawsAndPlaysAgain() {
		launch();
		drawnFrame();
		controller.pause().stop();
		// A phone hides the window when the app is left, which destroys the surface.
		activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
		// idle delivers the visibility change, which destroys the surface and clears view.t.
		// Showing the window again recreates the surface and a new drawing thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.t);
		controller.restart().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.t.isAlive());
		drawnFrame();
		assertTrue(TITLE_TRACKS.contains(playing()));
	}
}
