/*
 * Draws a zoo scene on a SurfaceView, plays an animal's clip when one of its hotspots is tapped,
 * and shows that animal's picture in a rounded popup. The view passes touch, focus and surface
 * callbacks to an inner render thread. That thread owns the MediaPlayer, the popup state and the
 * hotspot rectangles, and redraws the frame in a loop while its run flag is set. onCompletion,
 * pause and unpause change shared fields under the surface holder's lock, the same lock doDraw
 * runs under. About every 100 ms the loop ticks a countdown; when it reaches zero, a message asks
 * the parent to show its ad view.
 */
package com.ValmeNex.ZooAnimalsFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ZooAnimalsFreeView extends SurfaceView implements SurfaceHolder.Callback {

	private ZooAnimalThread thread;
	private int width;
	private int height;
	/**
	 * Frame counter for the instructions text: it is decremented before each check, so starting at
	 * 50 the text is drawn for 49 frames.
	 */
	private int showInstructions = 50;
	private Context mContext;
	private ZooAnimalsFree parent;
	
	public static final int IDLE = 1;
	public static final int ASKING_QUESTION = 2;
	public static final int WAITING_RESPONSE = 3;
	public static final int END_MEDIA = 10;

	/**
	 * Indices into hotspots, sounds and asays, with END as their length; only indices 0 to 8 are
	 * given hotspots and media.
	 */
	public static final int BEAR = 0;
	public static final int PENGUIN = 1;
	public static final int WOLF = 2;
	public static final int LION = 3;
	public static final int ELEPHANT = 4;
	public static final int CHEETAH = 5;
	public static final int PEACOCK = 6;
	public static final int MONKEY = 7;
	public static final int RHINOCEROS = 8;
	public static final int FARMER = 9;
	public static final int DUCK = 10;
	public static final int SUN = 11;
	public static final int TREE = 12;
	public static final int BARN = 13;
	public static final int END = 14;
	
	private RectF[] hotspots = new RectF[END];
	private int[] sounds = new int[END];
	private int[] asays = new int[END];
	
	public ZooAnimalsFreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Field initializers run before the constructor body, so mHandler already exists when it
        // is handed to the thread here.
        thread = new ZooAnimalThread(holder, context, mHandler);
	}
	
	public ZooAnimalThread getThread(){
		return thread;
	}
	
	public void setParent(ZooAnimalsFree parent) {
		this.parent = parent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Only ACTION_DOWN reaches the thread; every other action is consumed without effect.
			return thread.handleTouch(event);
		}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus){
			// pause clears audioRunning, so the next tap can start a clip; unpause restarts the ad
			// countdown at 15 ticks.
			thread.pause();
		}
		else
			thread.unpause();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSurfaceSize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so a fresh one is built after a previous run. Its
		// constructor resets the hotspots to the 480x320 layout, and its screen size starts at
		// zero, so the next setSize scales from that layout again.
		if (thread.hasRun) {
			thread = new ZooAnimalThread(holder, mContext, mHandler);
		}
		thread.setRunning(true);
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		thread.setRunning(false);
		// Retries the join after each interruption until the render loop has ended, and only then
		// releases the player.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		thread.mp.release();
	}

	class ZooAnimalThread extends Thread implements
			MediaPlayer.OnCompletionListener {
		private boolean hasRun = false;
		private boolean mRun = false;
		private boolean showAbout = false;
		/**
		 * True from the moment a clip is started until onCompletion or pause clears it; while
		 * true, taps are ignored in the sounds and says modes.
		 */
		private boolean audioRunning = false;
		private SurfaceHolder mSurfaceHolder;
		private int state = IDLE;
		private MediaPlayer mp = new MediaPlayer();
		/**
		 * Frames left before the popup may hide; set to 20 on each tap.
		 */
		private int animalImageCntr = 0;
		/**
		 * Background rectangle drawn behind the animal picture, 10 px larger than the picture in
		 * each dimension.
		 */
		private RectF bgBounds = new RectF();
		public static final int MODE_SOUNDS = 0;
		public static final int MODE_A_SAYS = 1;
		public static final int MODE_WHAT = 2;
		int mode = MODE_SOUNDS;
		int currentAnimal = 0;
		private Paint instructionsStroke = new Paint();
		private Paint instructionsPaint = new Paint();
		private Handler mHandler;
		private Bitmap mBackgroundImage;
		private int screenWidth;
		private int screenHeight;
		private Drawable animalImage;
		/**
		 * Time of the next timeout tick; it starts at 0, so the first frame ticks at once.
		 */
		private long mLastTime;
	    /**
	     * Ticks left before the ad message is sent; at 100 ms per tick, 15 ticks are about 1.5
	     * seconds.
	     */
	    private int waitToShowAd;
		

		public ZooAnimalThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			Resources res = context.getResources();
			this.mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			// Sets the outer view's context; surfaceCreated later reuses it to build replacement
			// threads.
			mContext = context;
			waitToShowAd = 15;
			
			mBackgroundImage = BitmapFactory.decodeResource(res,
					R.drawable.zoo);

			audioRunning = false;
			
			//media player
			mp.setOnCompletionListener(this);
			// Initialize the array of hotspots
			for (int i = 0; i < END; i++) {
				hotspots[i] = new RectF();
			}
			// Coordinates are in a 480x320 layout that setSize rescales. Indices 9 to 13 stay
			// empty, and RectF.contains is false for an empty rectangle, so taps never match them.
			hotspots[BEAR].set(0, 72, 67, 174);
			hotspots[PENGUIN].set(14, 188, 86, 248);
			hotspots[WOLF].set(196, 80, 254, 162);
			hotspots[LION].set(110, 88, 188, 170);
			hotspots[ELEPHANT].set(208, 159, 324, 276);
			hotspots[CHEETAH].set(252, 73, 321, 165);
			hotspots[PEACOCK].set(343, 195, 416, 277);
			hotspots[MONKEY].set(408, 116, 476, 202);
			hotspots[RHINOCEROS].set(101, 178, 200, 278);

			// Instructions
			instructionsStroke.setARGB(255, 0, 0, 0);
			// The black 8 px stroke is drawn under the white fill with the same size and
			// alignment, which gives outlined text.
			instructionsStroke.setTextAlign(Paint.Align.CENTER);
			instructionsStroke.setTextSize(28);
			instructionsStroke.setTypeface(Typeface.SANS_SERIF);
			instructionsStroke.setStyle(Paint.Style.STROKE);
			instructionsStroke.setStrokeWidth(8);
			instructionsStroke.setFakeBoldText(true);
			instructionsStroke.setFlags(Paint.ANTI_ALIAS_FLAG);
			instructionsPaint.setARGB(255, 255, 255, 255);
			instructionsPaint.setTextAlign(Paint.Align.CENTER);
			instructionsPaint.setTextSize(28);
			instructionsPaint.setTypeface(Typeface.SANS_SERIF);
			instructionsPaint.setFakeBoldText(true);
			instructionsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

			animalImage = mContext.getResources().getDrawable(R.drawable.bear);
			// The popup starts hidden; handleTouch replaces this drawable before showing it.
			animalImage.setVisible(false, false);
			animalImageCntr = 0;

			loadMode();
			loadMedia();
		}

		/**
		 * Maps animal indices 0 to 8 to raw resource ids; the other entries keep 0.
		 */
		public void loadMedia() {
			sounds[BEAR] = R.raw.bear_sound;
			asays[BEAR] = R.raw.abearsays;

			sounds[PENGUIN] = R.raw.penguin_sound;
			asays[PENGUIN] = R.raw.apenguinsays;

			sounds[WOLF] = R.raw.wolf_sound;
			asays[WOLF] = R.raw.awolfsays;

			sounds[LION] = R.raw.lion_sound;
			asays[LION] = R.raw.alionsays;

			sounds[ELEPHANT] = R.raw.elephant_sound;
			asays[ELEPHANT] = R.raw.aelephantsays;

			sounds[CHEETAH] = R.raw.cheetah_sound;
			asays[CHEETAH] = R.raw.acheetahsays;

			sounds[PEACOCK] = R.raw.peacock_sound;
			asays[PEACOCK] = R.raw.apeacocksays;

			sounds[MONKEY] = R.raw.monkey_sound;
			asays[MONKEY] = R.raw.amonkeysays;

			sounds[RHINOCEROS] = R.raw.rhinoceros_sound;
			asays[RHINOCEROS] = R.raw.arhinosays;
		}

		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				// Scales the current bitmap to the new surface size, so later draws at 0,0 fill
				// the surface.
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,
				 width,
				 height, true);
				 
				// Rescales the hotspots by the ratio of the new size to the old one; the lock
				// keeps doDraw from running between the two updates.
				setSize(width, height);
			}
		}

		public void setRunning(boolean b) {
			mRun = b;
		}

		public void setMode(int newMode) {
			// Persists the mode with a synchronous commit; loadMode reads it back when the next
			// thread is constructed, defaulting to MODE_SOUNDS.
			mode = newMode;
			state = IDLE;
			SharedPreferences settings = mContext.getSharedPreferences(
					"MyGamePreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("Mode", mode);
			prefEditor.commit();
		}

		public void loadMode() {
			SharedPreferences settings = mContext.getSharedPreferences(
					"MyGamePreferences", Context.MODE_PRIVATE);
			mode = settings.getInt("Mode", MODE_SOUNDS);
		}

		public void setAbout(boolean on) {
			showAbout = on;
		}

		@Override
		public void run() {
			// Marks this Thread as started, so surfaceCreated builds a new one rather than
			// restarting it.
			hasRun = true;
			Canvas c;
			// mRun is read on each pass; surfaceDestroyed clears it to end the loop.
			while (mRun) {
				c = null;
				try {
					// lockCanvas can return null, for example while the surface is not ready. Only
					// a locked canvas is drawn on and posted.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if (c != null) {
							doDraw(c);
						}
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		public boolean handleTouch(MotionEvent event) {

			// END means no hotspot was hit.
			int animal = END;
			int width = 0;
			int height = 0;

			// In MODE_WHAT, taps are accepted during playback, and mp.reset below cuts off the
			// current clip.
			if (mode == MODE_SOUNDS || mode == MODE_A_SAYS) {
				// Make sure no animal sounds are playing
				if (audioRunning){
					return true;
				}
			}

			Log.v("ZooAnimals", "X Y " + event.getX() + " " + event.getY());
			// The loop stops at the first hit, so where hotspots overlap, the lower index wins.
			for (int i = 0; i < END && animal == END; i++) {
				if (hotspots[i].contains(event.getX(), event.getY())) {
					animal = i;
				}
			}
			
			// A miss leaves animal at END (14), which is above END_MEDIA (10), so it returns here.
			if (animal > END_MEDIA) {
				// Not an animal
				return true;
			}

			// Animal clicked
			if (animal >= 0 && animal <= END_MEDIA) {
				AssetFileDescriptor afd;
				// MODE_WHAT plays the same animal sound as MODE_SOUNDS; only MODE_A_SAYS uses the
				// asays clips.
				if (mode == MODE_SOUNDS) {
					afd = mContext.getResources().openRawResourceFd(
							sounds[animal]);
				} else if (mode == MODE_A_SAYS) {
					afd = mContext.getResources().openRawResourceFd(
							asays[animal]);
				} else {
					afd = mContext.getResources().openRawResourceFd(
							sounds[animal]);
				}

				try {
					// reset returns the player to its idle state, the only state in which
					// setDataSource is allowed.
					mp.reset();
					mp.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getDeclaredLength());
					mp.prepare();
					mp.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			audioRunning = true;

			// Load the drawable for this animal
			// Scale it to 2/3 of the screen height
			
			switch (animal) {
			case BEAR:
				Log.v("Animals", "Bear");
				animalImage = mContext.getResources().getDrawable(
						R.drawable.bear);
				break;
			case PENGUIN:
				Log.v("Animals", "Penguin");
				animalImage = mContext.getResources().getDrawable(
						R.drawable.penguin);
				break;
			case WOLF:
				Log.v("Animals", "Wolf");
				animalImage = mContext.getResources().getDrawable(R.drawable.wolf);
				break;
			case LION:
				Log.v("Animals", "Lion");
				animalImage = mContext.getResources().getDrawable(R.drawable.lion);
				break;
			case ELEPHANT:
				Log.v("Animals", "Elephant");
				animalImage = mContext.getResources().getDrawable(R.drawable.elephant);
				break;
			case CHEETAH:
				Log.v("Animals", "Cheetah");
				animalImage = mContext.getResources().getDrawable(R.drawable.cheetah);
				break;
			case PEACOCK:
				Log.v("Animals", "Peacock");
				animalImage = mContext.getResources().getDrawable(R.drawable.peacock);
				break;
			case MONKEY:
				Log.v("Animals", "Monkey");
				animalImage = mContext.getResources().getDrawable(R.drawable.monkey);
				break;
			case RHINOCEROS:
				Log.v("Animals", "Rhino");
				animalImage = mContext.getResources().getDrawable(R.drawable.rhino);
				break;
			}

			animalImage.setVisible(true, false);
			// The picture's height is two thirds of the screen height times its intrinsic height
			// over 300, and its width keeps the aspect ratio. Example: screen 320 high and picture
			// 200x150 gives 213*150/300 = 106 high and 200*106/150 = 141 wide, centred on the
			// screen.
			height = screenHeight * 2 / 3;
			height = height * animalImage.getIntrinsicHeight() / 300;
			width = animalImage.getIntrinsicWidth() * height
					/ animalImage.getIntrinsicHeight();
			animalImage.setBounds(screenWidth / 2 - width / 2, screenHeight / 2
					- height / 2, screenWidth / 2 + width / 2, screenHeight / 2
					+ height / 2);

			// Adds 10 px to each dimension, which leaves a 5 px margin of the rounded background
			// on each side of the picture.
			height += 10;
			width += 10;
			bgBounds.left = screenWidth / 2 - width / 2;
			bgBounds.right = screenWidth / 2 + width / 2;
			bgBounds.top = screenHeight / 2 - height / 2;
			bgBounds.bottom = screenHeight / 2 + height / 2;
			// The popup stays at least 20 frames, even if the clip ends sooner.
			animalImageCntr = 20;

			return true;
		}

		/**
		 * reset() puts the player back in its idle state, from which setDataSource in handleTouch
		 * works. handleTouch resets it too, for a touch that comes while a clip still plays.
		 */
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			mp.reset();
			// The popup hides only once both the audio and the 20-frame counter have finished.
			// This handler covers the case where the counter ran out first. The lock is the one
			// doDraw counts under, so each side sees what the other has finished.
			synchronized (mSurfaceHolder) {
				audioRunning = false;
				if (animalImageCntr == 0) {
					animalImage.setVisible(false, false);
				}
			}
		}

		private void doDraw(Canvas canvas) {
			// Calls timeout at most once per 100 ms, however fast frames are drawn.
			if (System.currentTimeMillis() > mLastTime) {
		        timeout();
		        mLastTime = System.currentTimeMillis() + 100;
			}

			// draw background
			if (!showAbout) {
				// While showAbout is set, the background bitmap is not drawn.
				canvas.drawBitmap(mBackgroundImage, 0, 0, null);
			}

			if (--showInstructions > 0) {
				// Two centred lines, the first one font spacing above the vertical centre, each
				// drawn as an outline and then a fill.
				canvas.drawText("Press the menu for", width / 2, height / 2
						- instructionsStroke.getFontSpacing(),
						instructionsStroke);
				canvas.drawText("Press the menu for", width / 2, height / 2
						- instructionsStroke.getFontSpacing(), instructionsPaint);
				canvas.drawText("different modes.", width / 2, height / 2,
						instructionsStroke);
				canvas.drawText("different modes.", width / 2, height / 2,
						instructionsPaint);
			}

			// draw image
			if (animalImage.isVisible()) {
				Paint paint = new Paint();
				// Alpha 0xd8 gives a mostly opaque white behind the picture.
				paint.setColor(0xd8ffffff);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				canvas.drawRoundRect(bgBounds, 5, 5, paint);
				animalImage.draw(canvas);
			}

			// The counter side of the two-part hide: at zero it hides the popup only if audio has
			// finished; otherwise onCompletion hides it.
			if (animalImageCntr > 0 && --animalImageCntr == 0) {
				if (!audioRunning) {
					animalImage.setVisible(false, false);
				}
			}
		}

		public void pause() {
			synchronized (mSurfaceHolder) {
				audioRunning = false;
			}
		}

		public void unpause() {
			synchronized (mSurfaceHolder) {
				waitToShowAd = 15;
			}
		}

		public void setSize(int width, int height) {
			// The size the hotspots stand at now: 480x320 until the first call.
			float oldWidth = screenWidth > 0 ? screenWidth : 480;
			float oldHeight = screenHeight > 0 ? screenHeight : 320;
			
			ZooAnimalsFreeView.this.width = width;
			ZooAnimalsFreeView.this.height = height;
			
			screenWidth = width;
			screenHeight = height;
			
			// Example: going from 480x320 to 800x480 gives scales 1.667 and 1.5, so the bear's
			// right edge moves from 67 to about 111.7.
			float scaleWidth = ZooAnimalsFreeView.this.width
					/ oldWidth;
			float scaleHeight = ZooAnimalsFreeView.this.height
					/ oldHeight;

			for (int i = 0; i < END; i++) {
				RectF rect = hotspots[i];
				rect.bottom *= scaleHeight;
				rect.left *= scaleWidth;
				rect.right *= scaleWidth;
				rect.top *= scaleHeight;
			}
		}
		
	    private void timeout() {
	        // The message is sent only on the tick that takes the count from 1 to 0; unpause sets
	        // it to 15 again, which allows another send.
	        if ((waitToShowAd > 0) && ((--waitToShowAd == 0)))
	            mHandler.sendEmptyMessage(0);
	        
	    	switch (state) {
	        case IDLE:
	    	default:
	    		break;
	    	}
	    }
	}

	/**
	 * Created on the thread that builds the view, so handleMessage runs on that thread's looper.
	 * It uses parent, so setParent must be called before the countdown ends.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			parent.setAdviewVisible(true);
		}
	};
}
