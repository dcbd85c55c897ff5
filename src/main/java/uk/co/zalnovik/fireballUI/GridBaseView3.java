package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid board view: a table of cells sized from relative "estate" values, image layers per cell
 * taken from a bitmap cache, and frame-timed animations. While a non-passive animation runs
 * viewAccessMode is 1 and input is ignored; 0 means idle.
 */
public abstract class GridBaseView3 extends View
{
	protected Handler mActivityHandler;
	protected int viewAccessMode = 0;

	protected GridSquareBase[][] gridDefinition;
	protected GridSquareBase[] importantSquares;	// cells other than ids -1 and 11, top row first

	protected Paint mPaint;
	protected Bitmap[] mBitmapArray;
	protected int[] mDrawableRefArray;			// drawable id held in each cache slot
	protected int mBitmapCount;
	protected Bitmap mBitmapBackground, mBitmapForeground;
	private int mBackgroundDrawableID;

	protected int mControlWidth, mControlHeight;
	protected short mGridWidth, mGridHeight;
	protected short mHighlightedID = -1;
	protected boolean mPieceSelected, mHasFocus, mViewInitialised;
	protected boolean mKeepSelectionAfterPointerPress, mTouchBooleanOnConsume;
	protected boolean mTopLevelDealsWithEndAnimation, mAutoRefreshAfterPassiveAnim;
	protected short m_selectionPctX, m_selectionPctY;	// 0..99 within the square hit last

	protected RedrawHandler mRedrawHandler;
	private GridSquareBase mDraggedSquare;

	// Animation state, filled by the setupAnimation_ methods and read by animationUpdate.
	protected int m_animationType;
	protected long m_animateTimeStart, m_animateTimeDuration;
	protected boolean m_animateDone, m_animationPassive;
	protected int m_animateFrameRepeats, m_animationDirection, m_animateFrameType, m_animationFrameTime;
	protected int m_animateMoveStartShiftX, m_animateMoveStartShiftY, m_animateMoveEndShiftX, m_animateMoveEndShiftY;
	protected float m_animateRotateStart, m_animateRotateEnd, m_animateMoveDropSpeedScaler;
	protected int[] m_animateFrameDrawableIDs;
	protected short m_animateAlphaStart, m_animateAlphaEnd;
	protected float m_animateScaleStartX, m_animateScaleStartY, m_animateScaleEndX, m_animateScaleEndY;

	/** Frame ticker: each sleep(ms) schedules one animationUpdate() call. */
	protected class RedrawHandler extends Handler
	{
		RedrawHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			animationUpdate();
		}

		public void sleep(long delayMillis)
		{
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	public GridBaseView3(Context context)
	{
		super(context);
	}

	public GridBaseView3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public abstract void refreshBoardState(boolean animate);
	public abstract void postRefreshGridPositionsSpecific(int w, int h);
	public abstract void onSizeChangedSpecific(int w, int h);
	public abstract void postAnimationRefreshBoardState(boolean isPromotion);
	public abstract void animationUpdate();
	public abstract void cleanUpGridBaseView();
	public abstract int getMaxBitmaps();
	public abstract GridSquareBase getSquareFromPointer(short x, short y);
	public abstract boolean selectPieceFromPointer(short x, short y);
	public abstract boolean isGameOver();
	public abstract boolean inputNotAllowInEndGame();
	public abstract boolean gameSpecificMakeMove(boolean dragging);
	public abstract boolean gameSpecificGetNextAnimation();
	public abstract boolean gameSpecificIsLegalDragTarget(int donorSquareID);
	public abstract int gameSpecificFinishDrag(short x, short y);
	public abstract int gameSpecificDragFunction(short x, short y);
	public abstract boolean getIgnoreSelectedPieceForHighlights();
	public abstract boolean getRenderHighlights();
	public abstract boolean getRenderHighlightsAlways();
	public abstract boolean getRenderHighlightsOnAnim();

	public void InitGridBaseView(Handler activityHandler)
	{
		mActivityHandler = activityHandler;
		mRedrawHandler = new RedrawHandler();
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mBitmapArray = new Bitmap[getMaxBitmaps()];
		mDrawableRefArray = new int[getMaxBitmaps()];
		mBitmapCount = 0;
		viewAccessMode = 0;
		mHighlightedID = -1;
	}

	/** New cells from the id and estate tables; they are laid out by the next refreshGridPositions. */
	public void defineGrid(short[][] ids, short[][] estateX, short[][] estateY)
	{
		gridDefinition = new GridSquareBase[ids.length][];
		for (int i = 0; i < ids.length; i++)
		{
			gridDefinition[i] = new GridSquareBase[ids[i].length];
			for (int j = 0; j < ids[i].length; j++)
			{
				GridSquareBase sq = new GridSquareBase();
				sq.id = ids[i][j];
				sq.estateX = estateX[i][j];
				sq.estateY = estateY[i][j];
				gridDefinition[i][j] = sq;
			}
		}
	}

	/**
	 * 2D layout: one scale for both axes so the whole grid fits the view, centred. Row heights come
	 * from column 0 and column widths from row 0.
	 */
	public void refreshGridPositions(int width, int height)
	{
		if (width <= 0 || height <= 0 || gridDefinition == null)
			return;

		clearAllBitmaps();

		int widthTot = 0, heightTot = 0, count = 0;
		for (GridSquareBase[] row : gridDefinition)
			heightTot += row[0].estateY;
		for (GridSquareBase sq : gridDefinition[0])
			widthTot += sq.estateX;
		float scale = Math.min((float)width / widthTot, (float)height / heightTot);
		mGridWidth = (short)(widthTot * scale);
		mGridHeight = (short)(heightTot * scale);

		float y = (height - heightTot * scale) / 2;
		for (GridSquareBase[] row : gridDefinition)
		{
			float x = (width - widthTot * scale) / 2;
			for (GridSquareBase sq : row)
			{
				sq.sizeX_f = sq.estateX * scale;
				sq.sizeY_f = sq.estateY * scale;
				sq.sizeX = sq.extraSizeX = sq.customSizeX = (short)sq.sizeX_f;
				sq.sizeY = sq.extraSizeY = sq.customSizeY = (short)sq.sizeY_f;
				sq.posX = (short)x;
				sq.posY = (short)y;
				x += sq.sizeX_f;
				if (sq.id != -1 && sq.id != 11)
					count++;
			}
			y += row[0].sizeY_f;
		}
		postRefreshGridPositionsSpecific(width, height);

		importantSquares = new GridSquareBase[count];
		count = 0;
		for (GridSquareBase[] row : gridDefinition)
			for (GridSquareBase sq : row)
				if (sq.id != -1 && sq.id != 11)
					importantSquares[count++] = sq;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mControlWidth = w;
		mControlHeight = h;
		refreshGridPositions(w, h);
		onSizeChangedSpecific(w, h);
		// The layout emptied the bitmap cache, so the images are loaded again at the new size.
		if (mViewInitialised)
			refreshBoardState(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (viewAccessMode != 0 || !mViewInitialised || (isGameOver() && inputNotAllowInEndGame()))
			return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			selectPieceFromPointer((short)event.getX(), (short)event.getY());
		return mTouchBooleanOnConsume;
	}

	/** The cell with this id, or null. */
	public GridSquareBase getSquare(int id)
	{
		if (gridDefinition == null || id == -1)
			return null;
		for (GridSquareBase[] row : gridDefinition)
			for (GridSquareBase sq : row)
				if (sq.id == id)
					return sq;
		return null;
	}

	/**
	 * Cache slot of the drawable rendered at the square's size (its extra or custom size when asked),
	 * or -1 when the square is missing or not laid out yet, or the cache is full.
	 */
	public int getBitmapIndex(int squareId, int drawableId, Bitmap.Config config, boolean sizeExtra, boolean sizeCustom)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq == null)
			return -1;
		int w = sizeExtra ? sq.extraSizeX : sizeCustom ? sq.customSizeX : sq.sizeX;
		int h = sizeExtra ? sq.extraSizeY : sizeCustom ? sq.customSizeY : sq.sizeY;
		if (w <= 0 || h <= 0)
			return -1;

		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == drawableId && mBitmapArray[i].getWidth() == w && mBitmapArray[i].getHeight() == h)
				return i;
		}
		if (mBitmapCount >= mBitmapArray.length)
			return -1;

		mBitmapArray[mBitmapCount] = renderDrawable(drawableId, w, h, config);
		mDrawableRefArray[mBitmapCount] = drawableId;
		return mBitmapCount++;
	}

	private Bitmap renderDrawable(int drawableId, int w, int h, Bitmap.Config config)
	{
		Drawable d = getContext().getDrawable(drawableId);
		Bitmap b = Bitmap.createBitmap(w, h, config);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(b));
		return b;
	}

	/** The board image, at the size of the laid-out grid. */
	public void loadBackgroundImage(int drawableId)
	{
		if (mBitmapBackground != null && mBackgroundDrawableID == drawableId)
			return;
		mBitmapBackground = null;
		if (mGridWidth > 0 && mGridHeight > 0)
			mBitmapBackground = renderDrawable(drawableId, mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		mBackgroundDrawableID = drawableId;
		invalidate();
	}

	// Cache slot for one layer of a square; drawable id -1 empties the layer.
	private int layerImage(GridSquareBase sq, int drawableId, Bitmap.Config config, boolean sizeExtra)
	{
		invalidate();
		return drawableId == -1 ? -1 : getBitmapIndex(sq.id, drawableId, config, sizeExtra, false);
	}

	public void loadBaseImage(int squareId, int drawableId, Bitmap.Config config)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.baseImageID = layerImage(sq, drawableId, config, false);
	}

	/** Sets the square's piece image and type (-1 for no piece) and returns the square, or null. */
	public GridSquareBase loadFloaterImage(int squareId, int drawableId, short typeId, Bitmap.Config config)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
		{
			sq.floaterImageID = layerImage(sq, drawableId, config, false);
			sq.floaterTypeID = typeId;
		}
		return sq;
	}

	public void loadHighlightImage(int squareId, int drawableId)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.highlightImageID = layerImage(sq, drawableId, Bitmap.Config.ARGB_8888, false);
	}

	public void loadExtraImage(int squareId, int drawableId, Bitmap.Config config)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.extraImageID = layerImage(sq, drawableId, config, true);
	}

	public void loadOverlayImage(int squareId, int drawableId, Bitmap.Config config)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.overlayImageID = layerImage(sq, drawableId, config, false);
	}

	public void loadOverlay2Image(int squareId, int drawableId, Bitmap.Config config)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.overlay2ImageID = layerImage(sq, drawableId, config, false);
	}

	/** Empties every cell's images, offsets, alphas, scales and animation flags. */
	public void clearGridSquareTempData()
	{
		if (gridDefinition == null)
			return;
		for (GridSquareBase[] row : gridDefinition)
			for (GridSquareBase sq : row)
			{
				sq.baseImageID = sq.highlightImageID = sq.floaterImageID = sq.extraImageID = sq.overlayImageID = sq.overlay2ImageID = -1;
				sq.floaterTypeID = -1;
				sq.floaterShiftX = sq.floaterShiftY = 0;
				sq.extraShiftX = sq.extraShiftY = 0;
				sq.floaterRotation = 0;
				sq.baseAlpha = sq.floaterAlpha = sq.extraAlpha = sq.overlayAlpha = 255;
				sq.scaleX = sq.scaleY = 1;
				sq.beingAnimated = sq.forceRenderLast = false;
			}
	}

	/** Empties the bitmap cache and the background; no cell keeps an index into the old cache. */
	public void clearAllBitmaps()
	{
		for (int i = 0; i < mBitmapCount; i++)
			mBitmapArray[i] = null;
		mBitmapCount = 0;
		mBitmapBackground = null;
		clearGridSquareTempData();
	}

	/** Stops the ticker and puts every moved square back; images are kept. */
	public void clearAllDraggingAndAnimation()
	{
		if (mRedrawHandler != null)
			mRedrawHandler.removeMessages(0);
		if (gridDefinition != null)
			for (GridSquareBase[] row : gridDefinition)
				for (GridSquareBase sq : row)
				{
					sq.beingAnimated = false;
					sq.floaterShiftX = sq.floaterShiftY = 0;
				}
		mDraggedSquare = null;
		m_animationPassive = false;
		viewAccessMode = 0;
	}

	public void handlerCleanUp()
	{
		if (mRedrawHandler != null)
		{
			mRedrawHandler.removeMessages(0);
			mRedrawHandler = null;
		}
	}

	public void setBeingAnimated_SquareID(int squareId)
	{
		GridSquareBase sq = getSquare(squareId);
		if (sq != null)
			sq.beingAnimated = true;
	}

	/** Moves the animated square's piece by (x, y) and turns it to rot degrees. */
	public void setDragShift(int x, int y, float rot, boolean animateRotate)
	{
		if (mDraggedSquare == null)
			return;
		mDraggedSquare.floaterRotation = rot;
		setDragShift_Single(mDraggedSquare, x, y, true);
	}

	public void setDragShift_Single(GridSquareBase sq, int x, int y, boolean landed)
	{
		sq.floaterShiftX = (short)x;
		sq.floaterShiftY = (short)y;
		invalidate();
	}

	/**
	 * Alpha fade from aStart to aEnd on the squares marked beingAnimated, on layer frameType (1 base,
	 * 3 extra, other floater), frames x frameTime ms per pass; repeats -1 ping-pongs forever. A
	 * passive animation leaves input enabled and never makes a move.
	 */
	public void setupAnimation_Alpha(int aStart, int aEnd, int frameType, int frames, int repeats, int frameTime, boolean passive)
	{
		m_animationType = 2;
		m_animateAlphaStart = (short)aStart;
		m_animateAlphaEnd = (short)aEnd;
		m_animateFrameType = frameType;
		m_animateFrameRepeats = repeats;
		startAnimation(frames, frameTime, passive);
	}

	/** Slides the piece of square fromId onto square toId, turning it from rotStart to rotEnd. */
	public void setupAnimation_Auto(int fromId, int toId, float rotStart, float rotEnd, int frames, int frameTime)
	{
		GridSquareBase from = getSquare(fromId);
		GridSquareBase to = getSquare(toId);
		if (from == null || to == null)
			return;
		if (mDraggedSquare != null)
		{
			mDraggedSquare.beingAnimated = false;
			mDraggedSquare.floaterShiftX = mDraggedSquare.floaterShiftY = 0;
		}
		mDraggedSquare = from;
		from.beingAnimated = true;

		m_animationType = 0;
		m_animateMoveStartShiftX = m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = to.posX - from.posX;	// a delta from the start
		m_animateMoveEndShiftY = to.posY - from.posY;
		m_animateRotateStart = rotStart;
		m_animateRotateEnd = rotEnd;
		m_animateFrameRepeats = 0;
		startAnimation(frames, frameTime, false);
	}

	private void startAnimation(int frames, int frameTime, boolean passive)
	{
		m_animationFrameTime = frameTime;
		m_animateTimeDuration = (long)frames * frameTime;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateDone = false;
		m_animationDirection = 1;
		m_animationPassive = passive;
		viewAccessMode = passive ? 0 : 1;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(frameTime);
	}
}
