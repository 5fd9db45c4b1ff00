package com.calmerio.mahokuji;

/*
 * Stand-in for a phone's display surface. Robolectric's SurfaceView shadow never calls the
 * SurfaceHolder callbacks and its lockCanvas gives null; this one gives the view a surface of its
 * size at its first layout in a window, destroys it when the window is hidden or the view leaves
 * it and makes it again when the window is shown, draws each locked canvas on a bitmap, keeps the
 * last posted frame, and writes that frame to target/screen.png when the surface is destroyed.
 */

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView realView;
	private final Holder holder = new Holder();
	private boolean watching = false;

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		if (watching) {
			return;
		}
		watching = true;
		realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				holder.create(right - left, bottom - top);
			}
		});
	}

	@Implementation
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			holder.create(realView.getWidth(), realView.getHeight());
		} else {
			holder.destroy();
		}
	}

	/** A copy of the last frame that was posted, or null before the first one. */
	public Bitmap lastFrame() {
		return holder.lastFrame();
	}

	/** The surface: drawing on it is locked, like a phone's, from lockCanvas to the post. */
	static class Holder extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap surface;
		private Bitmap frame;

		void create(int width, int height) {
			if (surface != null || width <= 0 || height <= 0) {
				return;
			}
			surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frame = null;
			for (Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
			for (Callback callback : getCallbacks()) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		void destroy() {
			if (surface == null) {
				return;
			}
			// As on a phone, the surface stays usable until surfaceDestroyed returns.
			for (Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
			try {
				if (!lock.tryLock(2, TimeUnit.SECONDS)) {
					throw new IllegalStateException("the surface is still locked after surfaceDestroyed");
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			try {
				surface = null;
				if (frame != null) {
					try (OutputStream out = new FileOutputStream("target/screen.png")) {
						frame.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} finally {
				lock.unlock();
			}
		}

		Bitmap lastFrame() {
			lock.lock();
			try {
				return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}

		@Override
		public Canvas lockCanvas() {
			lock.lock();
			if (surface == null) {
				lock.unlock();
				return null;
			}
			return new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The surface is only drawn on while locked, so it holds the posted frame until the
			// next lock; lastFrame copies it then, not every frame here.
			frame = surface;
			lock.unlock();
		}
	}
}
