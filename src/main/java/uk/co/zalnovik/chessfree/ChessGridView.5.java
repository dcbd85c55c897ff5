package uk.co.zalnovik.chessfree;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Game specific grid view implementation
 */
public class ChessGridView extends GridBaseView3 {
	/**
	 * Reflection alpha for each board type, indexed by m_boardType, so m_boardType must stay
	 * within 0..3.
	 */
	public static final int[] boardReflectionIntensities = { 60, 80, 40, 80 };



	public int m_boardType;

	/**
	 * confirmPlayMove writes index 3, so this array needs at least four elements.
	 */
	public int[]  m_animateMoveInfo; // [3] = time in seconds
	public boolean m_moveNeedsConfirming = false;
	private Handler mTimerHandler = new Handler();
	public long mTimeIntoMove = 0;
	public boolean m_castlingMove = false;
	public boolean m_castlingMove_JumpMade = false;
	public boolean m_aiThinking = false;
	public boolean m_tutorMoving = false;
	private Thread m_currentAIThread = null;
    public boolean m_3d;



    protected Path m3d_Clipping = null;
    protected GridSquareBase m3d_TargetSquare = null;
    protected double m3d_TargetSquare_Alpha = 1.0;
    protected int[] mReflectionBitmaps = new int[16];
    protected int[] mShadowBitmaps = new int[16];
    private ImageView m_thinkingAnim_Teach;
    protected double m3d_DefaultShadowShift_yChange = 0;




	
	public void clearTeacherAnim() {
        m_tutorMoving = false;
        if (m_thinkingAnim_Teach!=null) {

            if (m_thinkingAnim_Teach.getAnimation()!=null)
                m_thinkingAnim_Teach.setAnimation(null);

            // The view's drawable must be an AnimationDrawable or null, or this cast throws.
            AnimationDrawable  mImage = (AnimationDrawable)m_thinkingAnim_Teach.getDrawable();
            if (mImage!=null) {
                mImage.stop();
                m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
            }

            // Message 110 is sent whenever the teacher view exists, even if it had no drawable to
            // stop.
            if (mActivityHandler!=null)
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(110));
        }
    }



	public void confirmPlayMove() {
		// time into move in whole seconds, at least one
		m_animateMoveInfo[3] = ((int)mTimeIntoMove + 999) / 1000;
		// Rounds up and never drops below 1. For example, 1500 ms gives (1500 + 999) / 1000 = 2,
		// and 0 ms gives 0, which becomes 1.
		if (m_animateMoveInfo[3]<1)
			m_animateMoveInfo[3] = 1;
		
		m_moveNeedsConfirming = false;
		// do move
		gameSpecificMakeMove(false);


		// Message 0 is posted only while the game continues.
		if (!isGameOver()) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
		}
	}

	
	@Override
	public void cleanUpGridBaseView() {
		// stop any dragging or animation activity
		clearAllDraggingAndAnimation();
	
		// shutdown
		handlerCleanUp();

		// remove bitmaps
		clearAllBitmaps();
		// Stop the timer updates
		stopTimer();
		// The timer fields are dropped only after stopTimer has run.
		mUpdateTimeTask = null;
		mTimerHandler = null;

		// kill AI
		if (m_currentAIThread!=null) {
			forceAIStop();
			// The field is cleared before the interrupt, so nothing reading it afterwards sees the
			// stopping thread.
			Thread t = m_currentAIThread;
			m_currentAIThread = null;
			t.interrupt();
			m_aiThinking = false;
		}
		
		// Remove pending messages from the activity handler
		if (mActivityHandler!=null) {
			// Discards queued messages for these codes, including 0 from confirmPlayMove and 110
			// from clearTeacherAnim.
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3);
			mActivityHandler.removeMessages(101);
			mActivityHandler.removeMessages(102);
			mActivityHandler.removeMessages(103);
			mActivityHandler.removeMessages(104);
			mActivityHandler.removeMessages(105);
			mActivityHandler.removeMessages(106);
			mActivityHandler.removeMessages(107);
			mActivityHandler.removeMessages(108);
			mActivityHandler.removeMessages(109);
			mActivityHandler.removeMessages(110);
			mActivityHandler.removeMessages(111);
			mActivityHandler.removeMessages(120);
			mActivityHandler.removeMessages(121);
			mActivityHandler.removeMessages(116);
			mActivityHandler.removeMessages(117);
			
		}
		// Nulled last. clearTeacherAnim checks for null, so after this it stops posting.
		mActivityHandler = null;
	}



    /**
     * Draws importantSquares[n, nLast), skipping id 11. piecesOnly drops highlights, bases,
     * reflections, shadows and extras. skipPieces drops the piece bitmap and leaves needsRendering
     * set, so a later pass still draws the piece.
     */
    protected void drawStaticPieces(Canvas canvas, int n, int nLast, boolean piecesOnly, boolean skipPieces) {
        int x;
        int y;
        boolean b0 = getRenderHighlights();
        boolean b1 = getRenderHighlightsAlways();
        boolean b2 = getIgnoreSelectedPieceForHighlights();
        while (n < nLast) {
            GridSquareBase sq = importantSquares[n];
            if (sq.id != 11) {
                if (!piecesOnly) {
                    if (sq.floaterImageID >= 0)
                        if (!sq.beingAnimated && !sq.forceRenderLast && sq.needsRendering) {
                            // This save pairs with the restore further down. Both need !piecesOnly
                            // and the same floater conditions, so a change to one guard must be
                            // made to the other.
                            if (sq.floaterRotation_Fixed != 0) {
                                canvas.save();
                                x = sq.posX + sq.floaterShiftX + sq.sizeX / 2;
                                y = sq.posY + sq.floaterShiftY + sq.sizeY / 2;
                                canvas.rotate(sq.floaterRotation_Fixed, x, y);
                            }
                            if (b0)
                                if (sq.highlightImageID >= 0)
                                    if ((sq.floaterTypeID == mHighlightedID || b1)) {
                                        // Highlights draw half transparent (128) while no piece is
                                        // selected, unless selection is ignored.
                                        if (!mPieceSelected && !b2)
                                            mPaint.setAlpha(128);
                                        else
                                            mPaint.setAlpha(255);
                                        if (m_3d)
                                            canvas.drawBitmap(mBitmapArray[sq.highlightImageID], get3DPieceMatrix(sq, 0, 0, 0), mPaint);
                                        else
                                            canvas.drawBitmap(mBitmapArray[sq.highlightImageID], sq.posX, sq.posY, mPaint);
                                    }
                        }
                    if (sq.baseImageID >= 0)
                        if (sq.needsRendering)
                            if (!sq.beingAnimated) {
                                mPaint.setAlpha(sq.baseAlpha);
                                if (m_3d)
                                    canvas.drawBitmap(mBitmapArray[sq.baseImageID], get3DPieceMatrix(sq, 0, 0, 0), mPaint);
                                else
                                    canvas.drawBitmap(mBitmapArray[sq.baseImageID], sq.posX, sq.posY, mPaint);
                            }
                }
                if (sq.floaterImageID >= 0)
                    if (!sq.beingAnimated && !sq.forceRenderLast && sq.needsRendering) {
                        mPaint.setAlpha(sq.floaterAlpha);

                        if (m_3d) {

                            if (!piecesOnly) {


                                if (sq.floaterTypeID >= 0) {


                                    // On the target square the reflection is scaled by
                                    // m3d_TargetSquare_Alpha. For example, board type 1 at 0.5
                                    // gives 40.
                                    int alpha = boardReflectionIntensities[m_boardType];
                                    if (m3d_TargetSquare == sq)
                                        mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * alpha));
                                    else
                                        mPaint.setAlpha(alpha);
                                    canvas.drawBitmap(mBitmapArray[mReflectionBitmaps[sq.floaterTypeID]], get3DPieceMatrixReflection(sq, sq.floaterShiftX, sq.floaterShiftY), mPaint);

                                    // Restores the piece alpha for the shadow, since the
                                    // reflection alpha is still set on the paint.
                                    if (m3d_TargetSquare == sq) {
                                        mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * sq.floaterAlpha));
                                    } else
                                        mPaint.setAlpha(sq.floaterAlpha);
                                    // The shadow is offset by 1.5 times the default shift, moved
                                    // 1.73 times that to the right and the same amount up. For
                                    // example, a shift of 10 gives x = 15, which is 25 right and
                                    // 15 up.
                                    x = (int) (m3d_DefaultShadowShift_yChange*1.50);
                                    canvas.drawBitmap(mBitmapArray[mShadowBitmaps[sq.floaterTypeID]], get3DPieceMatrixShadow(sq, sq.floaterShiftX + (int) (x * 1.73), sq.floaterShiftY - x), mPaint);

                                }
                            }

                            if (!skipPieces) {
                                // On other squares the paint keeps sq.floaterAlpha set earlier.
                                if (m3d_TargetSquare == sq)
                                    mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * 255));
                                // The last argument is 1 for typed pieces and 0 otherwise.
                                canvas.drawBitmap(mBitmapArray[sq.floaterImageID], get3DPieceMatrix(sq, sq.floaterShiftX, sq.floaterShiftY, sq.floaterTypeID>=0?1:0), mPaint);
                                // Later draws assume full opacity.
                                mPaint.setAlpha(255);
                            }
						} else {
							if (!skipPieces)
								canvas.drawBitmap(mBitmapArray[sq.floaterImageID], sq.posX + sq.floaterShiftX, sq.posY + sq.floaterShiftY, mPaint);
						}
						if (!piecesOnly) {
							if (sq.extraImageID>=0) {
								// Any failure drawing the extra image is swallowed, so the
								// remaining squares still draw.
								try {
									mPaint.setAlpha(sq.extraAlpha);

									if (m_3d)
										canvas.drawBitmap(mBitmapArray[sq.extraImageID], get3DPieceMatrix(sq, sq.floaterShiftX + sq.extraShiftX, sq.floaterShiftY + sq.extraShiftY, 0), mPaint);
									else
										canvas.drawBitmap(mBitmapArray[sq.extraImageID], sq.posX + sq.floaterShiftX + sq.extraShiftX, sq.posY + sq.floaterShiftY + sq.extraShiftY, mPaint);
								}
								catch (Throwable e) {
									x = sq.extraImageID;
								}
							}


							if (sq.floaterRotation_Fixed!=0)
								canvas.restore();
						}
					}
				// Cleared even when piecesOnly, but not when skipPieces.
				if (!skipPieces) 
					sq.needsRendering = false;
			}
			n++;
		}
	}

	
	
	
	
	
	
	
	
	protected void drawOverlays(Canvas canvas, int offset, int offsetEnd) {
        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11)
                if (sq.overlayImageID >= 0) {
                    mPaint.setAlpha(sq.overlayAlpha);
                    if (m_3d) {
                        canvas.drawBitmap(mBitmapArray[sq.overlayImageID], get3DPieceMatrix(sq, 0, 0, 0), mPaint);
                    } else
                        canvas.drawBitmap(mBitmapArray[sq.overlayImageID], sq.posX, sq.posY, mPaint);
                }
        }
    }

    /**
     * Uses overlayAlpha, like drawOverlays. The last matrix argument is 2 rather than 0.
     */
    protected void drawOverlays2(Canvas canvas, int offset, int offsetEnd) {
        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11)
                if (sq.overlay2ImageID >= 0) {
                    mPaint.setAlpha(sq.overlayAlpha);
                    if (m_3d) {
                        canvas.drawBitmap(mBitmapArray[sq.overlay2ImageID], get3DPieceMatrix(sq, 0, 0, 2), mPaint);
                    } else
                        canvas.drawBitmap(mBitmapArray[sq.overlay2ImageID], sq.posX, sq.posY, mPaint);
                }
        }
    }

	
	
	
	
	
	protected void drawAnimatedHighlights(Canvas canvas, int offset, int offsetEnd) {
		boolean constRenderS = this.getRenderHighlights();
		boolean onlyOnAnim = this.getRenderHighlightsOnAnim();
		// Highlights are drawn here only for animation type 2, with both render flags on.
		boolean doIt = (constRenderS && onlyOnAnim);
		boolean b1 = this.getRenderHighlightsAlways();
        boolean b2 = getIgnoreSelectedPieceForHighlights();

        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11) {

                if (sq.floaterImageID >= 0)
                    if (sq.beingAnimated || sq.forceRenderLast)
                        if (m_animationType == 2) {
                            if (doIt) {
                                if (sq.highlightImageID >= 0)
                                    if ((sq.floaterTypeID == mHighlightedID || b1)) {
                                        if (!mPieceSelected && !b2)
                                            mPaint.setAlpha(128);
                                        else
                                            mPaint.setAlpha(255);
                                        if (m_3d)
                                            canvas.drawBitmap(mBitmapArray[sq.highlightImageID], get3DPieceMatrix(sq, 0, 0, 0), mPaint);
                                        else
                                            canvas.drawBitmap(mBitmapArray[sq.highlightImageID], sq.posX, sq.posY, mPaint);
                                    }
                            }
                        }
				// The base image draws only while beingAnimated, not for forceRenderLast alone.
				if (sq.baseImageID >= 0)
					if (sq.beingAnimated) {
						mPaint.setAlpha(sq.baseAlpha);
						if (m_3d)
							canvas.drawBitmap(mBitmapArray[sq.baseImageID], get3DPieceMatrix(sq, 0, 0, 0), mPaint);
						else
							canvas.drawBitmap(mBitmapArray[sq.baseImageID], sq.posX, sq.posY, mPaint);
					}
            }
        }
	}



    protected void drawMovingPieces(Canvas canvas, int offset, int offsetEnd) {

        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11) {
                if (sq.floaterImageID >= 0)
                    if (sq.beingAnimated || sq.forceRenderLast) {
                        // standard/rotation etc
                        if (sq.floaterRotation!=0 || sq.scaleX!=1 || sq.scaleY!=1) {

                            canvas.save();

                            if (sq.floaterRotation!=0) {
                                int tempX = sq.posX + sq.floaterShiftX + (sq.sizeX/2);
                                int tempY = sq.posY + sq.floaterShiftY + (sq.sizeY/2);
                                canvas.rotate(sq.floaterRotation, tempX, tempY);
                            }
                            if (sq.scaleX!=1 || sq.scaleY!=1) {
                                int tempX = sq.posX + sq.floaterShiftX + (sq.sizeX/2);
                                int tempY = sq.posY + sq.floaterShiftY + (sq.sizeY/2);
                                canvas.scale(sq.scaleX, sq.scaleY, tempX, tempY);
                            }
                        }



                        mPaint.setAlpha(sq.floaterAlpha);




                        if (m_3d) {
                            // animation progress
                            float f = ((float)(SystemClock.uptimeMillis()-m_animateTimeStart)/m_animateTimeDuration);
                            if (f>1) f = 1;

                            double d9 = f * Math.PI;

                            // use sin ease in
                            d9 = Math.sin(d9-(Math.PI/2.0));
                            d9 += 1.0f;
                            d9 /= 2.0f;

                            d9 = d9 * Math.PI;

                            double d1 = Math.sin(d9);
                            if (d1<0) d1 = 0;



                            // Values just above 0.5 are nudged up by 0.001, then capped at 1.
                            if (d1 > (0.5)) d1 += (0.001f);
                            if (d1>1) d1=1;


                            // lift height of the moving piece
                            double d32 = 0.f;
                            // Piece types 2 and 3 lift by up to gridHeight/16. A castling jump
                            // lifts by up to gridHeight/8, and animation type 2 never lifts.
                            if (sq.floaterTypeID == 2 || sq.floaterTypeID == 3) {
                                d32 = d1 * (mGridHeight / 16.0);
                            } else if (m_castlingMove && m_castlingMove_JumpMade) {
                                d32 = d1 * (mGridHeight / 8.0);
                            }
                            if (m_animationType == 2)
                                d32 = 0;





                            // The shadow fades as the piece rises. For example, with mGridHeight
                            // 800 the adder is 50, so a lift of 25 gives alpha 128, and a lift of
                            // 50 or more gives 0. mGridHeight must be at least 16, or the adder is
                            // zero and the division throws.
                            int adder = mGridHeight / 16;
                            int alpha = 255 - (((int)d32 * 255) / adder);
                            if (alpha>255)
                                alpha = 255;
                            if (alpha<0)
                                alpha = 0;



                            if (sq.floaterTypeID >= 0) {


                                canvas.save();
                                // The reflection and shadow are clipped to m3d_Clipping, which
                                // must be set in 3D mode. The save is undone by the restore below.
                                canvas.clipPath(m3d_Clipping);




                                int alpha1 = boardReflectionIntensities[m_boardType];
                                mPaint.setAlpha(alpha1);


                                // The reflection moves down by the lift while the piece below
                                // moves up by it.
                                canvas.drawBitmap(mBitmapArray[mReflectionBitmaps[sq.floaterTypeID]], get3DPieceMatrixReflection(sq, sq.floaterShiftX, sq.floaterShiftY + (int) d32), mPaint);



                                mPaint.setAlpha(sq.floaterAlpha);





                                // Same 1.5 and 1.73 shadow factors as the static draw, with the
                                // lift added to the default shift.
                                int i1 = (int) ((d32 + m3d_DefaultShadowShift_yChange) * 1.5);
                                double d22 = i1;





                                mPaint.setAlpha(alpha);
                                canvas.drawBitmap(mBitmapArray[mShadowBitmaps[sq.floaterTypeID]], get3DPieceMatrixShadow(sq, sq.floaterShiftX + (int) (d22 * 1.73), sq.floaterShiftY - i1), mPaint);



                                mPaint.setAlpha(sq.floaterAlpha);

                                canvas.restore();
                            }


                            canvas.drawBitmap(mBitmapArray[sq.floaterImageID], get3DPieceMatrix(sq, sq.floaterShiftX, sq.floaterShiftY - (int) d32, sq.floaterTypeID>=0?1:0), mPaint);
                        } else
                            canvas.drawBitmap(mBitmapArray[sq.floaterImageID], sq.posX + sq.floaterShiftX, sq.posY + sq.floaterShiftY, mPaint);

                        if (sq.extraImageID>=0) {
                            try {
                                mPaint.setAlpha(sq.extraAlpha);

                                if (m_3d)
                                    canvas.drawBitmap(mBitmapArray[sq.extraImageID], get3DPieceMatrix(sq, sq.floaterShiftX + sq.extraShiftX, sq.floaterShiftY + sq.extraShiftY, 0), mPaint);
                                else
                                    canvas.drawBitmap(mBitmapArray[sq.extraImageID], sq.posX + sq.floaterShiftX + sq.extraShiftX, sq.posY + sq.floaterShiftY + sq.extraShiftY, mPaint);
                            }
                            catch (Throwable e) {
                                int y = sq.extraImageID;
                            }
                            // Only the extra-image path resets alpha to 255.
                            mPaint.setAlpha(255);
                        }



                        if (sq.floaterRotation!=0 || sq.scaleX!=1 || sq.scaleY!=1) {
                            canvas.restore();
                        }
                    }
            }
        }
    }





}
