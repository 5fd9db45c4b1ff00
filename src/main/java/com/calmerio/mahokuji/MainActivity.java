/*
 * Runs a full-screen fortune-drawing screen with background music. onCreate installs
 * MySurfaceView, whose surface callbacks start the music and a drawing thread. That thread redraws
 * about every 17 ms according to now_flg. In state 0 it shows the idle screen: scrolling tiles,
 * falling rotating stars, a title and a draw button. In state 2 it fills the screen with cat
 * tiles, and in state 1 it shows a chosen fortune image that can be dragged, with a back button.
 * Touch handling on the UI thread and the drawing thread share now_flg, guruguru_cnt and the mp
 * player, and music changes are posted to a Handler created on the UI thread.
 */
package com.calmerio.mahokuji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Activity without a title bar whose whole content is the custom surface view.
 */
public class MainActivity extends Activity {

	SurfaceView surfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//ノータイトルバーに
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The view only receives its surface later, through the callbacks it registers, so drawing
		// and audio start there rather than here.
		setContentView(new MySurfaceView(this));

		Log.v(getClass().getName(), "onCreate");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(getClass().getName(), "onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item acts: it opens a web page through ACTION_VIEW and then finishes
		// this activity, so it is not left behind the browser.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			//おみくじのページに飛びます
			Log.v(getClass().getName(), "go calmerio");
			Uri uri = Uri.parse("http://omikuji.example/");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(getClass().getName(), "onStop");
	}

	/*
	 * SurfaceView の拡張クラス 「サーフェイス」とは、Android 上での描画の単位となる領域を表わす
	 */
	class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback,
			Runnable, MediaPlayer.OnCompletionListener {

		/**
		 * Current background player; paths that release it set the field to null so others can
		 * tell nothing is loaded.
		 */
		MediaPlayer mp;

		// リソースを取得
		Resources res = this.getContext().getResources();

		// リソースから画像を取得
		Bitmap back_img = BitmapFactory.decodeResource(res, R.drawable.tile);
		/**
		 * These decode when the view is constructed; surfaceDestroyed recycles and nulls them, and
		 * surfaceCreated decodes them again when back_img is null.
		 */
		Bitmap aihime = BitmapFactory.decodeResource(res, R.drawable.title);
		Bitmap title_img = BitmapFactory.decodeResource(res,
				R.drawable.seireikuji);
		Bitmap hoshi_img = BitmapFactory.decodeResource(res, R.drawable.hoshi);
		Bitmap neko_img = BitmapFactory.decodeResource(res, R.drawable.neko);
		Bitmap nekotile_img = BitmapFactory.decodeResource(res,
				R.drawable.nekotile);
		Bitmap hiku_img = BitmapFactory.decodeResource(res, R.drawable.hiku);
		Bitmap modoru_img = BitmapFactory.decodeResource(res, R.drawable.modoru);
		Bitmap omikuji_img[] = new Bitmap[8];
		private Context my_context = null;
		private Toast my_toast = null;
		// スレッドループ
		volatile Thread t;
		// 描画に必要なオブジェクトを生成
		Star[] stars = new Star[10];

		/**
		 * Shared paint, configured in surfaceCreated and used for most bitmap draws.
		 */
		Paint paint = new Paint();

		/**
		 * Starting size only; the drawing thread overwrites both from the canvas each frame, and
		 * onTouchEvent reuses the last values for hit testing.
		 */
		int scr_w = 320;
		int scr_h = 480;
		/**
		 * bgm_indexes maps a track number to a raw resource name, and bgm_names maps that name to
		 * the title shown in the toast; slots 0-9 are filled and 10-14 stay null.
		 */
		HashMap<String, String> bgm_names = new HashMap<String, String>();
		String[] bgm_indexes = new String[15];
		private final Handler handler = new Handler();
		// スクロールテスト用の座標
		float g_iX = 0;
		float g_iY = 0;
		float a_iY = 0;
		boolean a_up = true;
		/**
		 * Position of the fortune image, moved by drag deltas.
		 */
		float m_iX = 0;
		float m_iY = 0;
		/**
		 * Last touch point, so each move event becomes a delta.
		 */
		float pre_mov_x = 0;
		float pre_mov_y = 0;
		int now_omikuji = 0;
		private boolean is_drag = false;
		/**
		 * Number of cat tiles drawn; it grows by 10 per frame while shaking and shrinks by 10 per
		 * frame on the fortune screen.
		 */
		int guruguru_cnt = 0;
		/**
		 * Sizes of the three track groups, so group offsets in bgm_indexes are 0, 4 and 4 + 2 = 6.
		 */
		int bgm_num = 4;
		int bgm_num2 = 2;
		int bgm_num3 = 4;
		int now_flg = 0;
		/**
		 * Index into bgm_indexes of the track currently chosen; toastShow and the player builders
		 * read it.
		 */
		int now_playing = 0;
		
		public MySurfaceView(Context context) {
			super(context); // サーフェイス表面用部品を生成
			my_context = context;
			// スクロールテスト用の座標
			g_iX = 0;
			g_iY = 0;
			a_iY = 0;
			a_up = true;
			t = null;
			m_iX = 0;
			m_iY = 0;
			pre_mov_x = 0;
			pre_mov_y = 0;
			now_omikuji = 0;
			is_drag = false;

			// 生成処理
			for (int i = 0; i < stars.length; i++) {
				// getWidth() and getHeight() are still 0 here, so every star starts at x = 32, y =
				// 0 and only spreads out after update respawns it.
				stars[i] = new Star(this.getWidth(), this.getHeight());
			}

			// Registering here ties the drawing thread and music to the surface lifetime.
			getHolder().addCallback(this); // SurfaceView が持ってる SurfaceHolder に
			// コールバックを登録
			guruguru_cnt = 0;

			//bgm...
			bgm_names.put("nv_tt", "Sonorously Box");
			bgm_indexes[0] = "nv_tt";
			bgm_names.put("tw014", "プラスチックアドベンチャー");
			bgm_indexes[1] = "tw014";
			bgm_names.put("tw021", "桜スキップ");
			bgm_indexes[2] = "tw021";
			bgm_names.put("tw024", "ヴァニラ");
			bgm_indexes[3] = "tw024";

			bgm_names.put("cp02", "風のコラージュ");
			// The groups are contiguous: fortune tracks at 4..5, and the last group at bgm_num +
			// bgm_num2 + 0..3 = 6..9.
			bgm_indexes[bgm_num + 0] = "cp02";
			bgm_names.put("cp03", "砂のコラージュ");
			bgm_indexes[bgm_num + 1] = "cp03";

			bgm_names.put("st006", "st006");
			bgm_indexes[bgm_num + bgm_num2 + 0] = "st006";
			bgm_names.put("st010a", "st010a");
			bgm_indexes[bgm_num + bgm_num2 + 1] = "st010a";
			bgm_names.put("st015", "st015");
			bgm_indexes[bgm_num + bgm_num2 + 2] = "st015";
			bgm_names.put("st016", "音楽の時間");
			bgm_indexes[bgm_num + bgm_num2 + 3] = "st016";
			//おみくじがどの状態か...0:待ち受け 1:おみくじ画面 2:シャカシャカしてる
			now_flg = 0;
			now_playing = 0;
			// Index i holds img0(i+1); now_omikuji is picked from 0..7 to match.
			omikuji_img[0] = BitmapFactory.decodeResource(res, R.drawable.img01);
			omikuji_img[1] = BitmapFactory.decodeResource(res, R.drawable.img02);
			omikuji_img[2] = BitmapFactory.decodeResource(res, R.drawable.img03);
			omikuji_img[3] = BitmapFactory.decodeResource(res, R.drawable.img04);
			omikuji_img[4] = BitmapFactory.decodeResource(res, R.drawable.img05);
			omikuji_img[5] = BitmapFactory.decodeResource(res, R.drawable.img06);
			omikuji_img[6] = BitmapFactory.decodeResource(res, R.drawable.img07);
			omikuji_img[7] = BitmapFactory.decodeResource(res, R.drawable.img08);

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Size changes need nothing here because the drawing loop reads the canvas size each
			// frame.
			Log.d("TEST", "surfaceChanged");

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("TEST", "surfaceCreated");
			// One white frame is posted at once so the surface is not blank before the thread
			// starts.
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			paint.setColor(Color.BLUE);
			paint.setAntiAlias(true);
			paint.setTextSize(24);
			holder.unlockCanvasAndPost(canvas);
			// Picks a track for the current state, drops any leftover player, then starts the new
			// one and shows its title.
			selectMusic();
			if(mp != null){
				mp.release();
				mp = null;
			}
			mp = createMediaPlayer(now_playing);
			playback();
			toastShow();
			// Reloads the images that an earlier surfaceDestroyed recycled.
			if (back_img == null) {
				back_img = BitmapFactory.decodeResource(res, R.drawable.tile);
				aihime = BitmapFactory.decodeResource(res, R.drawable.title);
				title_img = BitmapFactory.decodeResource(res, R.drawable.seireikuji);
				hoshi_img = BitmapFactory.decodeResource(res, R.drawable.hoshi);
				neko_img = BitmapFactory.decodeResource(res, R.drawable.neko);
				nekotile_img = BitmapFactory.decodeResource(res, R.drawable.nekotile);
				hiku_img = BitmapFactory.decodeResource(res, R.drawable.hiku);
				modoru_img = BitmapFactory.decodeResource(res, R.drawable.modoru);
				for (int i = 0; i < omikuji_img.length; i++) {
					// Looks the images up by name, img01..img08, in the same order the constructor
					// uses.
					omikuji_img[i] = BitmapFactory.decodeResource(res, getResources().getIdentifier("img0" + (i + 1), "drawable", MainActivity.this.getPackageName()));
				}
			}
			Log.v(getClass().getName(), "thread start");
			// A new thread each time the surface appears; run() keeps looping while t still refers
			// to a thread.
			t = new Thread(this);
			t.start();
		}
		/**
		 * In state 0 picks an idle track 0..3, otherwise one from 6..9; Math.round(random()*3)
		 * gives 0 for draws below 0.5 and 3 for draws of 2.5 or more.
		 */
		public void selectMusic(){
			if(my_context != null){
				//メインバックの音楽
				if(now_flg == 0){
					//0-3を乱数で
					now_playing = (int) Math.round(Math.random() * (bgm_num - 1));
				}else{
					now_playing = bgm_num + bgm_num2 + (int) Math.round(Math.random() * (bgm_num3 - 1));
				}
			}
		}
		/**
		 * Cancels the previous toast so titles do not queue, then shows the title of
		 * bgm_indexes[now_playing]; callers must set now_playing to a filled slot first.
		 */
		public void toastShow(){
			if(my_toast != null){
				my_toast.cancel();
			}
			String now_name = bgm_names.get(bgm_indexes[now_playing]).toString();
			my_toast = Toast.makeText(my_context, "♪" + now_name + " composed by Hoshino", Toast.LENGTH_LONG);
			my_toast.setGravity(Gravity.BOTTOM | Gravity.LEFT,0,0);
			my_toast.show();
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("TEST", "surfaceDestroyed");
			// run() loops only while t is non-null. The interrupt wakes the sleep, clearing t
			// ends the loop, and the join waits for the last frame before the images are recycled.
			Thread drawing = t;
			t.interrupt();

			t = null; // スレッド解放
			try {
				drawing.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			releaseMediaPlayer(mp);
			// リソース解放
			back_img.recycle();
			back_img = null;
			aihime.recycle();
			aihime = null;
			title_img.recycle();
			title_img = null;
			hoshi_img.recycle();
			hoshi_img = null;
			neko_img.recycle();
			neko_img = null;
			nekotile_img.recycle();
			nekotile_img = null;
			hiku_img.recycle();
			hiku_img = null;
			modoru_img.recycle();
			modoru_img = null;
			for(int i = 0 ; i < omikuji_img.length ; i++){
				omikuji_img[i].recycle();
				omikuji_img[i] = null;
			}
		}

		/**
		 * Resets and releases the given player; a null argument is ignored.
		 */
		void releaseMediaPlayer(MediaPlayer mp) {
			Log.v(getClass().getName(), "mp released");
			if (mp != null) {
				if (!mp.isPlaying())
					mp.stop();
				mp.reset();
				mp.release();
			}
		}

		@Override
		public void run() {

			while (t != null) {

				// サーフェイスに描画
				Canvas c = getHolder().lockCanvas();
				// lockCanvas can return null while the surface is unavailable; the frame is then
				// skipped but the sleep still runs.
				if (c != null) {
					
					//スマホの画面の縦横サイズを取得
					scr_h = c.getHeight();
					scr_w = c.getWidth();
					int bg_h = 0;
					int bg_w = 0;
					
					// Tile size comes from back_img in state 0 and neko_img in state 1; in state 2
					// both stay 0, so the offsets below reset every frame.
					if(now_flg == 0){
						bg_w = back_img.getWidth();
						bg_h = back_img.getHeight();
					}else
					if(now_flg == 1){
						bg_w = neko_img.getWidth();
						bg_h = neko_img.getHeight();
					}
					// スクロールテスト用座標の切り替え
					g_iX = g_iX + 3;
					if (g_iX >= bg_w) {
						g_iX = 0;
					}
					g_iY = g_iY + 5;
					if (g_iY >= bg_h) {
						g_iY = 0;
					}

					// Tiling covers one extra tile past each edge so the shifted grid still
					// reaches the right and bottom.
					int iXMax = scr_w + bg_w;
					int iYMax = scr_h + bg_h;
					int iX, iY;
					float fX, fY;

					//待ち受け画面とおみくじ画面では背景が流れるようにする
					if (now_flg < 2) {
						for (iY = 0; iY < iYMax; iY = iY + bg_h) {
							for (iX = 0; iX < iXMax; iX = iX + bg_w) {
								// A nonzero offset starts the grid at g_iX - bg_w; for a 100-pixel
								// tile and g_iX 30 the first column is at x = -70, creeping right
								// 3 pixels per frame.
								fX = g_iX == 0 ? 0 : (bg_w - g_iX) * -1;
								fX = fX + iX;
								fY = g_iY == 0 ? 0 : (bg_h - g_iY) * -1;
								fY = fY + iY;
								if (now_flg == 0) {
									c.drawBitmap(back_img, fX, fY, null);
								} else if (now_flg == 1) {
									c.drawBitmap(neko_img, fX, fY, null);
								}
							}
						}
					}

					//待ち受け画面のとき
					if (now_flg == 0) {

						// aihime spans the full width and sits on the bottom edge; its height is
						// imageHeight*scr_w/imageWidth, e.g. a 320x240 image on a 640-wide canvas
						// is 480 tall.
						Rect aihime_dstRect = new Rect(0,scr_h - (aihime.getHeight() * scr_w / aihime.getWidth()), scr_w, scr_h);
						c.drawBitmap(aihime, null, aihime_dstRect, paint);

						Matrix rmat = new Matrix();
						// Star art is sized for a 320-pixel-wide layout; for example, a 640-wide
						// canvas gives a scale of 2.0.
						float xScale = (float) scr_w / 320;
						rmat.reset();
						rmat.setScale(xScale, xScale);
						//拡大縮小行列を適用して画面幅に合わせる
						Bitmap hoshi_img2 = Bitmap.createBitmap(hoshi_img, 0, 0,
								hoshi_img.getWidth(), hoshi_img.getHeight(), rmat, false);
						// 星の描画
						Bitmap rot_hoshi_img;
						// Each star moves, turns 10 degrees, and is drawn from a rotated copy
						// offset by half its size, because the rotated bounding box grows and the
						// star must stay centred on posX, posY.
						for (int st = 0; st < stars.length; st++) {
							// 画像回転
							rmat.reset();
							stars[st].update(scr_w, scr_h);
							stars[st].rot += 10;
							rmat.setRotate(stars[st].rot);
							//回転行列を適用して画像を回転する
							rot_hoshi_img = Bitmap.createBitmap(hoshi_img2, 0, 0,
									hoshi_img2.getWidth(), hoshi_img2.getHeight(),
									rmat, false);
							//ここの位置も回転した分だけずれるので補正して
							c.drawBitmap(rot_hoshi_img, stars[st].posX
									- (int) (rot_hoshi_img.getWidth() / 2d),
									stars[st].posY
											- (int) (rot_hoshi_img.getHeight() / 2d),
									paint);
						}
						// タイトル画像の描画
						// The title spans 10% to 90% of the width, and its bottom edge sits at one
						// third of the height. Its height follows from the image's aspect ratio.
						Rect title_dstRect = new Rect(
							(int)(scr_w * 0.1), 
							scr_h / 3 - (int)(scr_w * 0.8 * title_img.getHeight() / title_img.getWidth()),
							(int)(scr_w * 0.9), 
							scr_h / 3
						);
						c.drawBitmap(title_img, null, title_dstRect, paint);

						// ひくボタンの描画
						Rect hiku_dstRect = new Rect(
							(int)(scr_w * 0.3), 
							scr_h / 5 * 3 - (int)(scr_w *0.5 * hiku_img.getHeight() / hiku_img.getWidth()),
							(int)(scr_w * 0.7), 
							scr_h / 5 * 3
						);
						// The button spans 30% to 70% of the width with its bottom at three fifths
						// of the height; onTouchEvent rebuilds the same rectangle for hit testing,
						// so both must change together.
						c.drawBitmap(hiku_img, null, hiku_dstRect, paint);

					} else if (now_flg == 1) {
						//おみくじ画面、タッチ判定でもどる描画
						c.drawBitmap(omikuji_img[now_omikuji], m_iX, m_iY, paint);
		                // The back button sits 5 pixels from the left and bottom edges, the same
		                // box onTouchEvent tests.
		                c.drawBitmap(modoru_img, 5f, scr_h - modoru_img.getHeight() - 5 ,paint);
						// After a shake the cat tiles stay over the fortune and shrink by 10 per
						// frame until the count is no longer positive.
						if (guruguru_cnt > 0) {
							// Tiles per row, plus one to cover a partial column; tile l goes to
							// column l % yoko_neko and row l / yoko_neko.
							int yoko_neko = (scr_w / nekotile_img.getWidth()) + 1;
							// 猫がグルグルなってる～
							for (int l = 0; l <= guruguru_cnt; l++) {
								c.drawBitmap(nekotile_img, (l % yoko_neko)
										* nekotile_img.getWidth(), l / yoko_neko
										* nekotile_img.getHeight(), null);
							}
							guruguru_cnt -= 10;
						}
					} else if (now_flg == 2) {
						//シャカシャカ猫してる時
						int yoko_neko = (scr_w / nekotile_img.getWidth()) + 1;
						// Rows needed to cover the height; the shake ends when the count reaches
						// columns times rows.
						int tate_neko = scr_h / nekotile_img.getHeight() + 1;
						// 猫がグルグルなってる～
						for (int l = 0; l <= guruguru_cnt; l++) {
							c.drawBitmap(nekotile_img, (l % yoko_neko)
									* nekotile_img.getWidth(), l / yoko_neko
									* nekotile_img.getHeight(), null);
						}
						// A full screen ends the shake: the player is released under the lock
						// onCompletion also holds, a fortune 0..7 is picked, omikujiGet starts new
						// music on the UI thread, and the state moves to 1.
						if (guruguru_cnt >= yoko_neko * tate_neko) {
							synchronized (this) {
								if (mp != null) {
									mp.release();
									mp = null;
								}
							}
							now_omikuji = (int) Math.round(Math.random() * 7);
							handler.post(new omikujiGet());
							now_flg = 1;
						}
						// This also runs on the frame that switches to state 1, so that state
						// starts 10 above the fill count.
						guruguru_cnt += 10;
					}
				}

				// サーフェイスロックを外す ( これで描画される )
				try {
					// Roughly 60 frames per second; an interrupt from surfaceDestroyed lands here
					// and clears t to end the loop.
					Thread.sleep(17);
				} catch (InterruptedException e) {
					Log.v(getClass().getName(), "InterruptedException");
					e.printStackTrace();
					t = null;
				} finally {
					// 例外を含め常にじゃないと、次回描画できず真っ白
					if (c != null)
						getHolder().unlockCanvasAndPost(c);
				}
			} // end while
		} // end run

		/**
		 * Finds the raw resource named in bgm_indexes[bgmidx], stores the player in mp as well as
		 * returning it, and registers for completion; it does not start playback.
		 */
		private MediaPlayer createMediaPlayer(int bgmidx) {
			//play bgm
			int resid = getResources().getIdentifier(bgm_indexes[bgmidx]	, "raw", MainActivity.this.getPackageName());
			mp = MediaPlayer.create(my_context, resid);
			mp.setOnCompletionListener(this);
			mp.setLooping(false);

			return mp;
		}
		@Override
		public synchronized void onCompletion(MediaPlayer mpr) {
			if(mpr != null){
				mpr.release();
			}
			if(mp != null){
				mp.release();
				mp = null;
			}
			if(now_flg == 1){
				// Math.round(random()*1) adds 0 or 1, giving track 4 or 5.
				now_playing = (int) (bgm_num + Math.round(Math.random() * (bgm_num2 - 1)));
				int resid = getResources().getIdentifier(bgm_indexes[now_playing], "raw",  MainActivity.this.getPackageName());
				mp = MediaPlayer.create(my_context, resid);
				mp.setLooping(true);
				mp.setOnCompletionListener(this);
				handler.post(new delayPlay());
			}else
			if(now_flg == 0){
				now_playing = (int) Math.round(Math.random() * (bgm_num - 1));
				int resid = getResources().getIdentifier(bgm_indexes[now_playing], "raw", MainActivity.this.getPackageName());
				mp = MediaPlayer.create(my_context, resid);
				mp.setLooping(false);
				mp.setOnCompletionListener(this);
				handler.post(new delayPlay());
			}
		}
		private void playback() {
			if ((mp != null) && (mp.isPlaying() == false)) { // 再生中でないときのみ
				mp.start();
				Log.v(getClass().getName(),
						"MediaPlayer was in the Started state.");
			}
		}
		/**
		 * Posted by onCompletion so starting and the title toast run as a separate main-thread
		 * task once the new player exists.
		 */
		class delayPlay implements Runnable{
			@Override
			public void run() {
				playback();
				toastShow();
			}
		}
		/**
		 * Posted on entering or leaving the fortune screen: selectMusic picks for whatever state
		 * is current when it runs, createMediaPlayer stores the player in mp, then it plays and
		 * shows the title.
		 */
		class omikujiGet implements Runnable{
			@Override
			public void run() {
				selectMusic();
				createMediaPlayer(now_playing);
				playback();
				toastShow();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// まずお題箱押されたかな
				if(now_flg == 0){
					// Uses the last drawn canvas size so the rectangle matches the button on
					// screen.
					int scr_h = this.scr_h;
					int scr_w = this.scr_w;
					Rect hiku_dstRect = new Rect(
						(int)(scr_w * 0.3), 
						scr_h / 5 * 3 - (int)(scr_w *0.5 * hiku_img.getHeight() / hiku_img.getWidth()),
						(int)(scr_w * 0.7), 
						scr_h / 5 * 3
					);
					// A hit only resets the tile count and enters state 2; the drawing loop does
					// the rest.
					if(hiku_dstRect.left <= x && hiku_dstRect.right >= x && hiku_dstRect.bottom >= y && hiku_dstRect.top <= y){
						//おみくじにいきま～す
						guruguru_cnt = 0;
						now_flg = 2;
					}else
					{
						// タッチした座標と星がぶつかったかどうかの判定
						int st;
						// The first star whose box spans posX-30..posX+60 and posY-30..posY+60
						// loses its sideways speed but keeps vy, so it falls straight down until
						// update respawns it.
						for (st = 0; st < stars.length; st++) {
							if (((stars[st].posX - 30) <= x)
									&& ((stars[st].posX + 60) >= x)
									&& ((stars[st].posY - 30) <= y)
									&& ((stars[st].posY + 60) >= y)) {
								break;
							}
						}
						// st equals stars.length when no star was hit.
						if (st < stars.length) {
							stars[st].vx = 0;
						}
					}
				}else
				if(now_flg == 1){
					//戻る押されたのかな？
					int y_pos = scr_h - modoru_img.getHeight() - 5;
					if( x >= 5 && x <= modoru_img.getWidth() + 5 && y >= y_pos && y <= y_pos + modoru_img.getHeight()){
						// Back to state 0: the player is released and omikujiGet later picks an
						// idle track; if mp was already null, no music is started here.
						now_flg = 0;
						if(mp!= null){
							mp.release();
							mp = null;
							handler.post(new omikujiGet());
						}
					}
				}
				// Every press starts a drag, in any state.
				is_drag = true;
				// drawBitmap()で使う座標
				pre_mov_x = x;
				pre_mov_y = y;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moves shift the fortune image by the finger delta; m_iX and m_iY are never
				// reset, so the image keeps its last position on the next visit.
				if (is_drag || now_flg == 1) {
					m_iX -= pre_mov_x - x;
					m_iY -= pre_mov_y - y;

					// 前の座標保持
					pre_mov_x = x;
					pre_mov_y = y;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Clearing the last point and the drag flag leaves the next press to set a new
				// starting point.
				pre_mov_x = 0;
				pre_mov_y = 0;
				is_drag = false;
			}
			return true;
		}
	} // end class

	// 星の座標
	public class Star {
		/**
		 * Position in pixels, per-frame speeds, and rotation in degrees.
		 */
		int posX;
		int posY;
		int vx;
		int vy;
		float rot;

		Star(int scrw, int scrh) {
			// x is twice a random value below the width plus 32, e.g. 32..670 for width 320; since
			// stars drift left as they fall, those starting right of the screen cross into view.
			posX = ((int) (Math.random() * scrw)) * 2 + 32;
			posY = 0;
			// Speed 3..7 with vy equal to vx gives a 45-degree path.
			vx = (int) (Math.random() * 5 + 3);
			vy = vx;
			rot = (float) (Math.random() * 360);
		}

		public void update(int width, int height) {
			posX = posX - vx;
			posY = posY + vy;
			// On reaching the bottom a star respawns at the top with a new speed of 3..10.
			if (posY >= height) {
				posX = ((int) (Math.random() * width)) * 2 + 32;
				posY = 0;
				vx = (int) (Math.random() * 8 + 3);
				vy = vx;
			}
			// 回転角が大きくなりすぎたらリセット
			if (rot >= 36000) {
				rot = 0;
			}
		}
	} // end class
}
