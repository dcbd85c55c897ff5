package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Chess board view that keeps the game state flags, draws the board in 2D or 3D, and handles D-pad
 * selection of moves.
 */
public class ChessGridView extends GridBaseView3 
{
	// Relative widths of the 3D piece images, used to keep neighbouring pieces from overlapping.
	public static final double pieceImages_3d_01_piece_width[] = {0.45, 0.45, 0.61, 0.61, 0.53, 0.53, 0.53, 0.53, 0.56, 0.56, 0.57, 0.57 }; 
	   
	public int mMidThinkMove[];
	public int mMidThinkMove_Prev[];
	public boolean m_3d;
	public int m_ProMode;
	public int m_animateMoveInfo[];
	public int m_animateMoveType;		// 0 = normal user move, 1 = user "hint" something.
	private boolean m_confirmMoves;
	public int m_currentLegalMoveCount;
	private boolean m_flippedBoard;
	public int m_gameCompleted;
	public int m_gameElapsedTimeHangover;
	
	// Hint squares, which can be taken from a search that is still running.
	public int m_hintSquare1;
	public int m_hintSquare2;
	public int m_hintType;
	private boolean m_inactiveBoard;
	public int m_selectorX;
	public int m_selectorY;
	private boolean m_showAdvancedUnsafeMoves;
	public int m_playerType[] = new int[2];
	public boolean m_isMultiplayerMatch = false;
	public int mMultiplayerMatchOver = 0;
	public int m_gameTestGameState = 0;
	public long mTimeIntoMove = 0L;
	public boolean m_boardLocked = true;
	
	public boolean m_aiThinking = false;
	public boolean m_tutorMoving = false;
	protected int mReflectiveBoard_bottom_Y = 0;
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1.0;
	
	// On top of the normal game over states, a finished multiplayer match and the end of a demo game also count.
	@Override
	public boolean isGameOver() { 
		if (m_isMultiplayerMatch && (mMultiplayerMatchOver > 0))
			return true;	 
		
		if (isDemo() && (eng_getCurrentMoveInHistory() >= 60))
			return true;
		
		// A game counts as over once either state value is non-zero.
		return ((m_gameTestGameState != 0) || (m_gameCompleted != 0));
	}  
	       						          	
	public boolean isHintThinkingInProgress() {
		// Tutor movement counts as hint thinking whatever the other flags are.
		return (m_aiThinking && isHumanPieceMove() && (m_animateMoveType == 1)) || m_tutorMoving;
	}
	
	public boolean isHumanPieceMove() { 	// But can be a question.
		return !isGameOver() && !isAIMove();
	}
     
	public boolean isHumanPlayer(int playerIdx)
	{
		// Any player type other than 1 counts as human.
		if (m_playerType[playerIdx] != 1)
			return true;
		
		return false;
	}
	
	public boolean isMatchOver() {
	 	return isGameOver();
	 }
 
	public boolean isMultiplayerGame() {
		return m_isMultiplayerMatch;
	}

	public boolean isQuestionResponseMove() {
		return !isGameOver() && ((eng_getGameStage() == 2) || (eng_getGameStage() == 3));
	}

	public boolean isSinglePlayerGame() {
		// Player types are summed, so exactly one player of type 1 makes a single player game and
		// none makes a two player game.
		return (m_playerType[0] + m_playerType[1]) == 1;
	}

	public boolean isTutorThinkingInProgress() {
		return (m_aiThinking && isHumanPieceMove() && (m_animateMoveType == 1) && (m_hintType == 1));
	}
	
	public boolean isTwoPlayerGame() {
		return (m_playerType[0] + m_playerType[1]) == 0;
	}

	public boolean lastMoveWasAHint() {
		return (m_animateMoveType == 1);
	}

	// Each move is stored as three characters: from square, to square and piece, each offset by 35.
	public boolean loadMultiplayerMatchFromString(String moveList) 
	{
		// TODO : It might be a bit more polite to set this back to starting position and move list on fail.

		setUpNewGame();
		
		if (moveList == null)
			return true;
		
		// A string of one character is treated like an empty list and leaves the new game set up.
		if (moveList.length() <= 1)
			return true;
		
		m_animateMoveInfo = new int[16]; 
 
		// Trailing characters beyond a multiple of three are ignored; a string of length 7 plays
		// two moves.
		int moves = moveList.length() / 3;
		
		for (int count = 0; count < moves; count++)
		{
			int m = count * 3;
			
			// Squares are stored offset by 35 and then shifted by 21, so a character of code 35
			// gives square 21 and one of code 36 gives square 22.
			int  sq1 = ((int) (moveList.charAt(m + 0) - 35)) + 21;
			int  sq2 = ((int) (moveList.charAt(m + 1) - 35)) + 21;
			int pieceTo =  ((int) (moveList.charAt(m + 2) - 35));
			
			eng_getPieceOnBoard(sq1);
			
			if (pieceTo == 34)
			{
				m_animateMoveInfo[0] = 0;
				m_animateMoveInfo[1] = 0;
				m_animateMoveInfo[2] = 34;
				m_animateMoveInfo[3] = 0;
			}
			else
			{
				 m_animateMoveInfo[0] = sq1;
				 m_animateMoveInfo[1] = sq2;
				 m_animateMoveInfo[2] = pieceTo;
				 m_animateMoveInfo[3] = 0;
			}
 
		    m_animateMoveInfo[4] = 0;
		    m_animateMoveInfo[5] = 0;
		    m_animateMoveInfo[6] = 0;
		    m_animateMoveInfo[7] = 0;
		    m_animateMoveInfo[8] = 0;
		    m_animateMoveInfo[9] = 0;
	 
		    m_animateMoveInfo[10] = eng_getCurrentPlayer();
		    m_animateMoveInfo[11] = 0;
		    
			// On a rejected move this returns at once, leaving the earlier moves of the string
			// already played.
			if (eng_playUserMove(m_animateMoveInfo) == false)
				return false;
		}							
		  
		m_gameTestGameState = eng_testGameState();
		          
		if (showThreatenedPieces())
			eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
		
		return true;
	}

	
	public void lockBoard() {
		m_boardLocked = true;
	}

	@Override
    public void onDraw(Canvas canvas) 
    { 
    	if (mViewInitialised == false)
    		return;
    	
    	if (gridDefinition == null)
			return;
   
	    Rect onScreenRect = canvas.getClipBounds();
	    Rect squareRect = new Rect(); 
	    
	    mPaint.setAlpha(255);
	    
	    // Mark every square that intersects the clip area as needing rendering.
	    for (int s = 0; s < importantSquares.length; s++)
	    {
	    	GridSquareBase gsb = importantSquares[s];
	    	
	    	squareRect.set(gsb.posX, gsb.posY, gsb.posX + gsb.sizeX, gsb.posY + gsb.sizeY);
	    	
	    	if (Rect.intersects(onScreenRect, squareRect) == true)
	    		gsb.needsRendering = true;
	    }
		
	    if (m_3d)
	    {
	    	// Draw the 3D background floater square.
	    	GridSquareBase spaceSquare = getSquare(11);
	    	Bitmap spaceBitmap = mBitmapArray[spaceSquare.floaterImageID];
    		canvas.drawBitmap(spaceBitmap, spaceSquare.posX, spaceSquare.posY, mPaint);
	    }
	    
	    if (mBitmapBackground != null)
    	{ 
	    	canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
    	}
	 	
	 	int lowLevelPiecesEnds = importantSquares.length;
	    
	    if (m_3d)
	    {	
	    	GridSquareBase bottomSquare = null;      
	    	       
	    	// Find the first piece that is being animated or forced to render last.
	    	for (int count = 0; count < importantSquares.length; count++)
	    	{
	    		if (importantSquares[count].floaterImageID >= 0)
	    			if ((importantSquares[count].beingAnimated) || (importantSquares[count].forceRenderLast))
	    			{
	    				if (bottomSquare == null)
	    				{
	    					bottomSquare = importantSquares[count];
	    					break;
	    				}
	    			} 
	    	}
	    	
	    	// Two passes; first drawing the pieces above the moving piece, then those below it.
	    	if (bottomSquare != null)
	    	{ 
	    		int  bottomSquarePos = bottomSquare.posY + bottomSquare.floaterShiftY;
	    		
	    		// Find the first square lying further down than the moving piece.
	    		for (int count = 0; count < importantSquares.length; count++)
	    		{
	    			// The split point is the first index lying below the moving piece, so the two
	    			// passes only layer correctly when importantSquares runs from top to bottom of
	    			// the screen.
	    			if (importantSquares[count].posY + importantSquares[count].floaterShiftY > bottomSquarePos)
	    			{
	    				
	    				lowLevelPiecesEnds = count;
	    				break;
	    			}
	    		}
	    		              
	    		// Reset on every draw so the fade only applies while the pieces overlap.
	    		m3d_TargetSquare_Alpha = 1.0;
	    		
	    		// Push the target piece away from the moving piece when they overlap, and fade it by how close they are.
	    		if ((m3d_TargetSquare != null) && (m3d_TargetSquare.floaterTypeID >= 0))
	    		{ 
		    		double deltaX = (m3d_TargetSquare.posX - (bottomSquare.posX + bottomSquare.floaterShiftX));
		    		double deltaY = (m3d_TargetSquare.posY - (bottomSquare.posY + bottomSquare.floaterShiftY));
		    		double sizeTest = Math.sqrt(deltaX * deltaX  + deltaY * deltaY);
		    		
		    		double deltaX_LR = (bottomSquare.posX - m3d_TargetSquare.posX);
		    		double deltaY_LR = (bottomSquare.posY - m3d_TargetSquare.posY);
		    		double mag_LR_Vec = Math.sqrt(deltaX_LR * deltaX_LR + deltaY_LR * deltaY_LR);
		    		
		    		double cos_theta = deltaX_LR / mag_LR_Vec;
		    		double sin_theta = deltaY_LR / mag_LR_Vec;
		    		
		    		// Half the summed image widths, scaled by the target square's size: widths
		    		// 0.45 and 0.61 on a 100 pixel square give 53.
		    		double minDist = (pieceImages_3d_01_piece_width[m3d_TargetSquare.floaterTypeID] * m3d_TargetSquare.sizeX + pieceImages_3d_01_piece_width[bottomSquare.floaterTypeID] * m3d_TargetSquare.sizeX) / 2.0;
		    		
		    		if (sizeTest < minDist)
		    		{
		    			// sizeTest minus minDist is negative and the angle points from the target
		    			// towards the moving piece, so the shift moves the target away from it.
		    			m3d_TargetSquare.floaterShiftX = (short) ((sizeTest - minDist) * cos_theta);
		    			m3d_TargetSquare.floaterShiftY = (short) ((sizeTest - minDist) * sin_theta);
		    			
		    			// Alpha falls with the overlap: a distance of 30 against a minimum of 60
		    			// gives 0.5.
		    			m3d_TargetSquare_Alpha = (sizeTest / minDist);
		    		}
	    		}
	    	}
	    		
			drawOverlays(canvas, 0, importantSquares.length);
			// Order matters: pieces above the split are drawn before the moving piece and those
			// below it after, so nearer pieces cover it.
			drawStaticPieces(canvas, 0, importantSquares.length, false, true);
			drawStaticPieces(canvas, 0, lowLevelPiecesEnds, true, false);
			drawAnimatedHighlights(canvas, 0, importantSquares.length);
			drawMovingPieces(canvas, 0, importantSquares.length);
			drawStaticPieces(canvas, lowLevelPiecesEnds, importantSquares.length, true, false);
			drawOverlays2(canvas, 0, importantSquares.length);
	    }
	    else
	    {
			drawOverlays(canvas, 0, importantSquares.length);
			drawStaticPieces(canvas, 0, lowLevelPiecesEnds, false, false);
			drawAnimatedHighlights(canvas, 0, importantSquares.length);
			drawMovingPieces(canvas, 0, importantSquares.length);
			drawOverlays2(canvas, 0, importantSquares.length);
	    }
		  
	    // Foreground frame over the board.
	    if (mBitmapForeground != null)
    	{
	    	mPaint.setAlpha(255);
			canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
    	}
	    
	    // Redraw the background below the bottom of the reflective board.
	    if (m_3d && (mBitmapBackground != null))
    	{ 
	    	canvas.clipRect(new Rect(0, mReflectiveBoard_bottom_Y, gridDefinition[0][0].posX + mGridWidth, gridDefinition[0][0].posY + mGridHeight));
	    	canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
    	}
    }

  
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			android.graphics.Rect previouslyFocusedRect) 
	{ 	
		mHasFocus = gainFocus;
		
		// Invalidates before the early returns, so every focus change repaints.
		invalidate();
		
		if (gridDefinition == null)
			return;
	      
		if (viewAccessMode != 0)
			return;
		  
		if (!isBoardLocked()) 
			refreshBoardState(false); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (viewAccessMode != 0)
			return true;	// Locked out.
		
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true;	// Not interested in this case.
 		
		// Keys are swallowed while the board cannot take input.
		if (isGameOver() || m_boardLocked || m_inactiveBoard)
			return true;
		
		// A pending question is handled by the activity.
		if (isHumanPieceMove())
			if (eng_getGameStage() == 2)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(114));
				return false;
			}
			else
				if (eng_getGameStage() == 3)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(115));
					return false;
				}
		
		// A key press during hint thinking stops the search before the key is used.
		if (isHintThinkingInProgress())
		{
			if (isHintThinkingInProgress())
				if (m_hintType == 2)
				{
					// Show the move the interrupted search was last looking at.
					if (mMidThinkMove_Prev != null)
					{
						m_hintSquare1 = mMidThinkMove[0];
						m_hintSquare2 = mMidThinkMove[1];
					}
				}
			abandonAISearch();
		}
		
		clearTeacherAnim();
		
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				|| (keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
		{
			int moveKey = keyCode;
			
			// The unflipped board is mirrored against the key directions.
			if (!m_flippedBoard)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
					moveKey = KeyEvent.KEYCODE_DPAD_RIGHT;

				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
					moveKey = KeyEvent.KEYCODE_DPAD_LEFT;
				
				else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
					moveKey = KeyEvent.KEYCODE_DPAD_DOWN;
				
				else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
					moveKey = KeyEvent.KEYCODE_DPAD_UP;
			}
			
			if (moveKey == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				// At the board edge the key is not consumed and falls through to the base class.
				if (m_selectorX > 1)
				{ 
					m_selectorX--;
					refreshBoardState(false);
					return true;
				}
			}
			else
			    if (moveKey == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					if (m_selectorX < 8)
					{
						m_selectorX++;
						refreshBoardState(false);
						return true;
					}
				} 
			else
			    if (moveKey == KeyEvent.KEYCODE_DPAD_UP)
				{
					if (m_selectorY > 1)
					{ 
						m_selectorY--;
						refreshBoardState(false);
						return true;
					}
				}
			else
			    if (moveKey == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					if (m_selectorY < 8)
					{
						m_selectorY++;
						refreshBoardState(false);
						return true;
					}
				}
		}
		else
		    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		    {
				// The selector runs 1 to 8 on both axes, so squares are numbered with ten per row
				// and an offset of 21 at the corner: (1,1) gives 21 and (8,8) gives 98.
				int newSquare = (m_selectorX) + (m_selectorY + 1) * 10;
				
				// Check if already got a "source" square.
				if (mHighlightedID != -1)
				{
					// Clicking the source square again deselects it.
					if (mHighlightedID == newSquare)
					{
						mHighlightedID = -1;
						refreshBoardState(false);
						return true;
					}
					
					// Need to trawl the array looking for a move pair to match.
					for (int count = 0; count < m_currentLegalMoveCount; count++)
					{
						m_animateMoveInfo = eng_getMoveData(count);
						 
						if ((m_animateMoveInfo[0] == mHighlightedID) && (m_animateMoveInfo[1] == newSquare))
						{ 
	    					if (isAPieceMove_MOVE_DATA(m_animateMoveInfo))
							{
	    						// This has to be read before slot 3 is overwritten with the move
	    						// time below.
	    						int choosePromo = m_animateMoveInfo[2] != m_animateMoveInfo[3] ? 1 : 0;
								m_animateMoveType = 0;
								mHighlightedID = -1;
								// Move time in whole seconds, at least 1.
								m_animateMoveInfo[3] = (((int) mTimeIntoMove) + 999) / 1000;
								if (m_animateMoveInfo[3] < 1)
									m_animateMoveInfo[3] = 1;
								// Slots 8 to 14 move down to 4 to 10 in ascending order, so each
								// source slot is read before it is overwritten; copying in
								// descending order would lose slots 8 to 10.
								m_animateMoveInfo[4] = m_animateMoveInfo[8];
								m_animateMoveInfo[5] = m_animateMoveInfo[9];
								m_animateMoveInfo[6] = m_animateMoveInfo[10];
								m_animateMoveInfo[7] = m_animateMoveInfo[11];
								m_animateMoveInfo[8] = m_animateMoveInfo[12];
								m_animateMoveInfo[9] = m_animateMoveInfo[13];
								m_animateMoveInfo[10] = m_animateMoveInfo[14];
								m_animateMoveInfo[11] = 0;
								
								// Stop the clock unless a pro mode move still has to be confirmed.
								if ((m_ProMode != 1) || (m_confirmMoves == false))
								{
									stopTimer();
								}

								// When the piece slots differ, the activity is asked to choose
								// before the move is animated.
								if (choosePromo == 0)
								{
		    						setupMoveAnim(true);
								}
								else
								{
									mActivityHandler.sendMessage(mActivityHandler.obtainMessage(106));
								}
								
								return true;
							}
						}
					} 
				}
				
				// Select the square as source if a legal move starts there.
				for (int count = 0; count < m_currentLegalMoveCount; count++)
				{
					m_animateMoveInfo = eng_getMoveData(count);
					if (m_animateMoveInfo[0] == newSquare)
					{
						mHighlightedID = (short) newSquare;
						refreshBoardState(false);
						return true;
					} 
				}
			}
		
		return super.onKeyDown(keyCode, event);
	}
	 
	@Override
	public void onSizeChangedSpecific(int w, int h) 
	{
		if (isDemo() || m_inactiveBoard)
		{
			// Demo and inactive boards take no key focus.
			setFocusable(false);		// Demo and inactive boards take no key input.
		}
	}
	
	public void pausingGame()
	{
		// Keeps the elapsed time only on a human turn, truncated to int.
		if (isAIMove() == false)
			m_gameElapsedTimeHangover = (int) mTimeIntoMove;
	}
	
}
