package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import java.util.Random;

/*
* Live wallpaper service. Shows chess pieces falling down over a background image.
*/

public class Wallpaper extends WallpaperService {

	/**
	 * Created on the service's thread, so every frame callback posted here runs on that thread's
	 * looper.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class WallpaperEngine extends Engine {

		private Context mContext = null;
		private int mScreenSizeX, mScreenSizeY, mFallerSizeBase;
		private final int mMaxFallers = 12;
		private final float mMaxScale = 0.7f;
		/**
		 * 1000 / 50 = 20 ms between frames, aiming at 50 frames per second.
		 */
		private final int mFrameTime = 1000 / 50;
		private final float mFallRate = 0.7f;
		private int mDensity;
		/**
		 * Number of frames that paint the whole background before drawing switches to repainting
		 * only the area behind each piece.
		 */
		private int mRenderInitDone = 5;

		private boolean mVisible;
		private Bitmap mBitmapBackground = null;
		/**
		 * Sized 20, but only the first pieceImages_alt.length entries are ever filled.
		 */
		private Bitmap[] mFallingBitmaps = new Bitmap[mMaxFallers + 8];
		private int[] mBitmapSize = new int[mMaxFallers + 8];

		/**
		 * Later entries are drawn larger, so the last pair is the largest.
		 */
		public final int[] pieceImages_alt = {
			R.drawable.wp_alt,
			R.drawable.bp_wallpaper,
			R.drawable.wn_alt,
			R.drawable.bn_wallpaper,
			R.drawable.wb_alt,
			R.drawable.bb_wallpaper,
			R.drawable.wr_alt,
			R.drawable.br_wallpaper,
			R.drawable.wq_alt,
			R.drawable.bq_wallpaper,
			R.drawable.wk_alt,
			R.drawable.bk_wallpaper,
		};

		
		/*
		* Class to store all the variables used to store the state of an individual falling element. 
		*/
		class FallingElement {
			public int mBitmapIndex;
			public float mPositionX, mPositionY, mRotation, mRotationChange, mXDrift, mYDrift, mScale;

			public void randomise(int bitmapIndex) {
				// mScale below reads mBitmapSize with the unreduced index, so bitmapIndex must
				// stay below mBitmapSize.length.
				mBitmapIndex = bitmapIndex % ChessGridView.pieceImages_alt.length; // choose an index in the range of available pieces
				// Needs onSurfaceChanged to have set a positive screen size first, because nextInt
				// rejects zero. X can start up to half a base size off the left edge.
				mPositionX = mRandomNumber.nextInt(mScreenSizeX) - (mFallerSizeBase / 2) ;  
				mPositionY = mRandomNumber.nextInt(mScreenSizeY);
				mRotation = 0.0f;
				mScale = (float) mBitmapSize[bitmapIndex] / mFallerSizeBase;
				mRotationChange = (mRandomNumber.nextFloat() - 0.5f) * 5.0f;
				mXDrift = (mRandomNumber.nextFloat() - 0.5f) * 2.0f;
				// Fall speed grows with the cube of (scale + 0.6), so bigger pieces fall faster.
				// With mDensity 20 and scale 1.0 this is 2 * 0.7 * 4.096 ≈ 5.7 px per frame, plus
				// up to 0.25.
				mYDrift = ((mDensity / 10.0f) * mFallRate * (mScale + 0.6f) * (mScale + 0.6f) * (mScale + 0.6f)) + (mRandomNumber.nextFloat() / 4.0f);
			}

			public void randomiseFixedY(int bitmapIndex, int y) {
				randomise(bitmapIndex);
				mPositionY = y;
			}

		};

		// array of falling pieces
		private FallingElement[] mFallingElements = new FallingElement[mMaxFallers];

		// useful random number generator
		private final Random mRandomNumber = new Random();

		// paint used for all drawing
		private final Paint mPaint = new Paint();

		//runnable to trigger frame draw
		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

/*
* Constructor takes the context used to load resources
*/
		WallpaperEngine(Context c) {
			mContext = c;
		}


		/*
		* Called on screen size change. Frees the bitmaps so they can be rebuilt at the new size
		*/
		public void clearAllBitmaps() {
		if (mBitmapBackground!=null) {
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
			for (int i=0;i<mFallingBitmaps.length;i++)
				if (mFallingBitmaps[i]!=null) {
					mFallingBitmaps[i].recycle();
					mFallingBitmaps[i] = null;
				}
		}
	

		void drawBackground(Canvas c) {
			c.save();
			if (mBitmapBackground != null) {
				if (mRenderInitDone <= 0) {

					// only redraw the background behind each piece
					int size;
					Rect src = new Rect();
					RectF dst = new RectF();
					for (int i = 0; i < mFallingElements.length; i++) {

						size = mBitmapSize[mFallingElements[i].mBitmapIndex];
						// Uses the position from before this frame's move, which is where the
						// piece was last drawn. The patch is widened size/3 upward to cover its
						// trail.
						src.top = (int) mFallingElements[i].mPositionY;
						src.left = (int) mFallingElements[i].mPositionX;
						src.bottom = src.top + size;
						src.right = src.left + size;
						
						// src and dst are the same rectangle, so the background is copied 1:1.
						dst.top = src.top = (src.top - (size / 3));
						dst.left = src.left;
						dst.bottom = src.bottom;
						dst.right = src.right;
						c.drawBitmap(mBitmapBackground, src, dst, mPaint);
					}
					
				}
				else {
					c.drawBitmap(mBitmapBackground, 0, 0, mPaint);
					mRenderInitDone--;
				}

			}

			
			for (int i = 0; i < mFallingElements.length; i++) {
				mFallingElements[i].mPositionY += mFallingElements[i].mYDrift;
				// Once fully off the bottom, the slot respawns just above the top. It keeps index
				// i, so it keeps the same piece and size.
				if (mFallingElements[i].mPositionY > mScreenSizeY + 20) 
					mFallingElements[i].randomiseFixedY(i, -mFallerSizeBase);

				if (mFallingElements[i].mRotation >= 360.0) {
					mFallingElements[i].mRotation -= 360.0f;
				}
				if (mFallingElements[i].mRotation <= 0.0) {
					mFallingElements[i].mRotation += 360.0f;
				}

				
				c.drawBitmap(mFallingBitmaps[mFallingElements[i].mBitmapIndex], (int) mFallingElements[i].mPositionX, (int) mFallingElements[i].mPositionY,
						mPaint);

			}
			
			c.restore();
		}

		//called for each frame render
		void drawFrame() {

			SurfaceHolder holder = getSurfaceHolder();
			
			Canvas c = null;
			try {
				// May return null if the surface is not ready. The frame is then skipped, but the
				// next one is still scheduled.
				c = holder.lockCanvas();
				if (c != null) {

					drawBackground(c);
				}
			}
			finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			
			// Removing first keeps at most one draw callback queued when drawFrame is also called
			// from the surface and visibility callbacks.
			mHandler.removeCallbacks(mDrawFrame);
			if (mVisible) {
				mHandler.postDelayed(mDrawFrame, mFrameTime);
			}
		}

		
		//build the pieces so we can fall down the screen...
		public void initFallingElements() {
			for (int i = 0; i < mFallingElements.length; i++) {
				mFallingElements[i] = new FallingElement();
				mFallingElements[i].randomise(i);
			}
		}

		//add on an image to serve as wallpaper background
		public void loadBackgroundImage() {
			// Skips building when a bitmap exists, so clearAllBitmaps must run first for a size
			// change.
			if (mBitmapBackground==null) {
				Drawable bgd = mContext.getResources().getDrawable(R.drawable.bg_2d_01);
				mBitmapBackground = Bitmap.createBitmap(mScreenSizeX, mScreenSizeY, Bitmap.Config.ARGB_8888);
				Canvas c= new Canvas(mBitmapBackground);
				bgd.setBounds(0, 0, mScreenSizeX, mScreenSizeY);
				bgd.draw(c);
			}
		}

		//build the falling chess pieces at the correct size
		public void loadFallingBitmaps() {
			Drawable chessPiece;
			for (int i=0;i<pieceImages_alt.length;i++) {
				if (mFallingBitmaps[i]==null) {
					chessPiece = mContext.getResources().getDrawable(pieceImages_alt[i]);
					// Each bitmap is a base-size square. The piece fills only its top-left
					// mBitmapSize area.
					mFallingBitmaps[i] = Bitmap.createBitmap(mFallerSizeBase, mFallerSizeBase, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(mFallingBitmaps[i]);
					// each piece is drawn at a different size
					mBitmapSize[i] = mFallerSizeBase/2 +  (int)(((float)mFallerSizeBase) * 0.5f * ((float)(i+1)/(float)pieceImages_alt.length));
					
					// With base 144: index 0 gives 72 + 6 = 78, index 11 gives 72 + 72 = 144.
					chessPiece.setBounds(0, 0, mBitmapSize[i], mBitmapSize[i]);
					chessPiece.draw(c);
				}
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mScreenSizeX = width;
			mScreenSizeY = height;

			// size of base element
			if (height > width)
				mFallerSizeBase = width / 5;
			else
				mFallerSizeBase = height / 5;

			// get actual pixel density to speed fall on different devices
			mDensity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			// Order matters: the loaders skip non-null bitmaps, and randomise reads the
			// mBitmapSize values that loadFallingBitmaps fills.
			clearAllBitmaps();
			loadBackgroundImage();
			loadFallingBitmaps();
			initFallingElements();

			// kick off some delay in the first frame
			mRenderInitDone = 5;
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops rescheduling even if a frame is already running.
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming visible again restarts the full-background frames.
			this.mVisible = visible;
			// kick off some delay in the first frame
			mRenderInitDone = 5;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}
		}

	}
}
