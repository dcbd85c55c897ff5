package uk.co.zalnovik.chessfree;
import android.graphics.Path;
import android.os.SystemClock;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
	public static final int[] levels_fixedTutorLevel = {  7,	9,	10,		12,		14,		16,		18,		21 };
	public static final int[] levels_fixedTutorAI = {		1,	1,	1,		2088971,2088971,2088971,2088971,2088971 };
	
	public boolean m_moveNeedsConfirming = false;
	private boolean m_confirmMoves;
	public int m_AIType;
	public int m_ProMode;
	public int m_AIStrength;
	private int m_tutorLevel;
	public int[] m_gameTimers = new int[2];
	public int[] m_moveTimers = new int[2]; 
	public int m_handicap;
	private boolean m_inactiveBoard;
	private boolean m_showAdvancedUnsafeMoves;
	public boolean m_3d;
	public boolean m_hdBoards;


	public int m_animateMoveType;
	public int[] m_animateMoveInfo;		//moveData
	
	public int m_currentLegalMoveCount;
	
	public int m_gameCompleted;
	public int mMultiplayerMatchOver = 0;
	
	public byte[] m_engineFilePathPersist = new byte[400];
	public int m_gameTestGameState = 0;
	
	public int m_selectorX, m_selectorY;
	
	private Random mRandom = new Random();
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	public int m_gameElapsedTimeHangover = 0; 
	
	public boolean m_boardLocked = true;
	
	public boolean m_aiThinking = false;
	public boolean m_abandonSearch = false;
	public boolean m_tutorMoving = false;
	public int[] mMidThinkMove_Prev, mMidThinkMove;
	public int m_hintType, m_hintSquare1, m_hintSquare2;
	
	protected GridSquareBase mLargestSquare = null;
	protected Path m3d_Clipping = null;
	protected int mReflectiveBoard_bottom_Y = 0;
	

    //===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
    @Override
    public void	refreshGridPositions( int width, int height )
    {
    	// In 2D the base class layout is used unchanged.
    	if (!m_3d)
    	{
    		super.refreshGridPositions(width, height);
    		return;
    	}
    	
    	// Zero or negative sizes would give zero or negative scales, so layout waits for a real
    	// size.
    	if (width<=0 || height<=0)
    		return;
    	
    	clearAllBitmaps();
    	
		float fitWidth = width;
		float largestRatio = 1.125f;	//default assuming square background
		if (width>height)
			largestRatio = 1.2162162f;
		
		// Example: 1000x800 in landscape has a ratio of 1.25, above 1.2162162, so fitWidth becomes
		// 800*1.2162162, about 973.
		if (fitWidth/(float)height > largestRatio)
		{
			//limit the width used for scaling to the allowed aspect ratio
			fitWidth = (float)height * largestRatio;
		}
		
		//get boxes where (i) their ratio is defined, but also (ii) their size relative to each other ESTATE.
		int i, j;
		int widthTot = 0;
		int heightTot = 0;
		// Row heights are read from column 0 and column widths from row 0, so every row must share
		// one height and every column one width.
		for (j=0; j<gridDefinition.length; j++)
		{
			heightTot += gridDefinition[j][0].estateY;
		}
		for (i=0; i<gridDefinition[0].length; i++)
		{
			widthTot += gridDefinition[0][i].estateX;
		}
		//work out how to resize the estate details (one scale for both axes)
		float xScaler = fitWidth / (float)widthTot;
		
		for (i=0;i<gridDefinition.length;i++)
		{
			for (j=0;j<gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].sizeX_f =  gridDefinition[i][j].estateX * xScaler;
				gridDefinition[i][j].sizeY_f = gridDefinition[i][j].estateY * xScaler;
				gridDefinition[i][j].sizeX =  (short)gridDefinition[i][j].sizeX_f;
				gridDefinition[i][j].sizeY =  (short)gridDefinition[i][j].sizeY_f;
				gridDefinition[i][j].extraSizeX = gridDefinition[i][j].sizeX;
				gridDefinition[i][j].extraSizeY = gridDefinition[i][j].sizeY;
				gridDefinition[i][j].customSizeX = gridDefinition[i][j].sizeX;
				gridDefinition[i][j].customSizeY = gridDefinition[i][j].sizeY;
			}
		}

		mGridWidth = 0;
		mGridHeight = 0;
		float gridWidth_f = 0;
		float gridHeight_f = 0;
		for (j=0;j<gridDefinition.length; j++)
		{
			gridHeight_f += gridDefinition[j][0].sizeY_f;
		}
		for (i=0;i<gridDefinition[0].length; i++)
		{
			gridWidth_f += gridDefinition[0][i].sizeX_f;
		}
		mGridWidth = (short)gridWidth_f;
		mGridHeight = (short)gridHeight_f;
		
		int x = width/2 - mGridWidth/2;
		
		float theY;
		float theX;
		
        // The grid must have at least 9 rows and 9 columns. Square 11 is also aligned to this
        // square's X.
        mLargestSquare = gridDefinition[8][8];
        
		float lineY = 0;
		if (width>height) 
		{
			theY = height/2 - mGridHeight/2;
		}
		else
		{
			// In portrait the board is pushed down by half of 8.1% of its height.
			lineY = (int)(mGridHeight * 0.081f);
			theY = (int)(height/2 - mGridHeight/2 + lineY/2);		//offset downward in portrait
		}
		
		for (i=0; i<gridDefinition.length; i++)
		{
			theX = x;
			for (j=0; j<gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].posX = (short)theX;
				gridDefinition[i][j].posY = (short)theY;
				theX += gridDefinition[i][j].sizeX_f;
			}
			theY += gridDefinition[i][0].sizeY_f;
		}

		// Row 0 keeps its height. Every other row grows to 1.36 times its width and moves up by
		// the growth, so its bottom edge stays where it was laid out.
		for (i=1; i<gridDefinition.length; i++)
		{
			//stretch the squares upward for the 3D perspective
			for (j=0; j<gridDefinition[i].length; j++)
			{
				float gridY;
				gridY =  gridDefinition[i][j].sizeX_f*1.36f;
				float diff = gridY - gridDefinition[i][j].sizeY_f;
				gridDefinition[i][j].sizeY = (short)gridY;
				gridDefinition[i][j].sizeY_f = gridY;
				gridDefinition[i][j].posY -= diff;
			}
		}

		//square 11 spans the full grid height
		{
			GridSquareBase	backSquared = getSquare(11);
			backSquared.sizeY = (short)mGridHeight;
			// The width keeps a 251:740 ratio to the full grid height.
			backSquared.sizeX = (short)(mGridHeight * 251 / 740);
			backSquared.posX = gridDefinition[8][8].posX;
			backSquared.posY = gridDefinition[0][0].posY;
		}			
		postRefreshGridPositionsSpecific(width, height);

		// This first pass counts squares so the array can be sized exactly. The fill pass below
		// must skip the same ids, -1 and 11, or it will overrun or leave nulls.
		int count = 0;
		for (i=0;i<gridDefinition.length;i++)
		{
			for (j=0;j<gridDefinition[i].length;j++)
			{
				if (gridDefinition[i][j].id==-1 || gridDefinition[i][j].id==11)
					continue;
				count++;
			}
		}
		
        importantSquares = new GridSquareBase[count];
        int curID = 0;
		for (i=0;i<gridDefinition.length;i++)
		{
			for (j=0;j<gridDefinition[i].length;j++)
			{
				if (gridDefinition[i][j].id==-1 || gridDefinition[i][j].id==11)
					continue;
	            
	            importantSquares[curID++] = gridDefinition[i][j];	            
			}
		}
		
		//clip region for the 3D board
		{

			// The clip is a trapezoid, nearly full width at 96% of the grid height and narrowing
			// to 12.5%..87.5% of the width at 8%, to follow the perspective board.
			mReflectiveBoard_bottom_Y = gridDefinition[0][0].posY + (int)(mGridHeight *0.96);
			int top_Y = gridDefinition[0][0].posY + (int)(mGridHeight *0.08);
			int bottomLeft_X = gridDefinition[0][0].posX + (int)(mGridWidth*0.005);
			int bottomRight_X = gridDefinition[0][0].posX + (int)(mGridWidth*0.995);
			int topLeft_X = gridDefinition[0][0].posX + (int)(mGridWidth*0.125);
			int topRight_X = gridDefinition[0][0].posX + (int)(mGridWidth*0.875);
			
			m3d_Clipping = new Path();
			m3d_Clipping.setLastPoint(bottomLeft_X, mReflectiveBoard_bottom_Y);
			m3d_Clipping.lineTo(bottomRight_X, mReflectiveBoard_bottom_Y);
			m3d_Clipping.lineTo(topRight_X, top_Y);
			m3d_Clipping.lineTo(topLeft_X, top_Y);
			m3d_Clipping.lineTo(bottomLeft_X, mReflectiveBoard_bottom_Y);
		}
			
    }
    
    //===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void refreshGridPositionsAfter3DChange()
	{
    	if (m_3d)
    	{
    		// 3D takes precedence over HD. The stored control size is reused so the new estates
    		// take effect at once.
    		defineGrid(basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
    	}    		
    	else if (m_hdBoards)
    	{
    		defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
    	}    		
    	else
    	{
    		defineGrid(basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
    	}
    	refreshGridPositions(mControlWidth, mControlHeight);
	}
    
    //===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void repositionGameInReview(int newMove)
	{
		eng_jumpToGivenMove(newMove);
		refreshBoardState(false);
	}

	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void resetAfterHint()
	{
		mHighlightedID = -1;
		mPieceSelected = false;

		refreshBoardState(false);
		
		resetDpadSelection();
	}
	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void resetDpadSelection()
	{
		// Demo boards never take focus.
		if (isDemo())
			return;
		setFocusable(true);
		requestFocus();
	}
	
	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void rewindSingleMove(boolean humanVsAI)
	{
		// A pending unconfirmed move is cancelled on its own without touching the history.
		if (m_moveNeedsConfirming)
		{
			m_moveNeedsConfirming = false;
			refreshBoardState(false);
			return; 	//only cancel the unconfirmed move
		}
		
		boolean gotMove = false;
		
		// Rewinding only happens in access mode 0 and when at least one move has been played.
		if (viewAccessMode==0 && eng_getCurrentMoveInHistory() > 0)
			gotMove = true;
		
		if (gotMove)
		{
			m_gameCompleted = 0;
			mHighlightedID = -1;
			m_hintSquare1 = m_hintSquare2 = -1;
			m_gameElapsedTimeHangover = 0;
			// Any AI search is abandoned before the history changes under it.
			if (m_aiThinking)
				eng_generateAIMove_Abandon();
			m_tutorMoving = false;
			mPieceSelected = false;
			m_abandonSearch = true;
			stopTimer();
			
			resetDpadSelection();
			
			boolean done = false;
			// Rewinding continues through AI moves and non-piece moves until a human piece move is
			// undone or the start of the history is reached.
			while (!done)
			{
				eng_rewindSingleMove();
				//keep rewinding past AI moves and non-piece moves
				if (isAIMove() || !isAPieceMove() )
				{
					if (eng_getCurrentMoveInHistory()==0)
					{
						done = true;
					}
				}
				else
					done = true;
			}
			
			m_gameTestGameState = eng_testGameState();
			if (showThreatenedPieces())
				eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
			
			refreshBoardState(false);
		}
	}

	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	@Override
	public boolean selectPieceFromPointer(short x, short y) 
	{
		// Tapping a finished game on a usable, non-demo board posts message 111 and still returns
		// false.
		if (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo())
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage( 111 ));
		if (isGameOver() || m_boardLocked || m_inactiveBoard)
			return false;
		
		if (m_moveNeedsConfirming)
		{
			return false;
		}
		
		
		if (isHumanPieceMove())
		{
			if (eng_getGameStage()==2)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage( 114 ));
				return false;
			}
			else if (eng_getGameStage()==3)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage( 115 ));
				return false;
			}
		}
		
		
		
		if (isHintThinkingInProgress())
		{
			// For hint type 2 the best move found so far is kept visible before the search is
			// abandoned.
			if (isHintThinkingInProgress() && m_hintType==2 && mMidThinkMove_Prev!=null)
			{
				//show found path so far
				m_hintSquare1 = mMidThinkMove[0];
				m_hintSquare2 = mMidThinkMove[1];
			}
			abandonAISearch();
		}
		clearTeacherAnim();
		

		
		
		GridSquareBase target = this.getSquareFromPointer(x, y);
		if (target!=null && this.isHumanPieceMove() )
		{
			m_currentLegalMoveCount = eng_generateLegalMoves();
			if (m_currentLegalMoveCount > 0)
			{
				
				if (mHighlightedID!=-1)
				{
					// Tapping the highlighted square again deselects it.
					if (mHighlightedID == target.id)
					{
						//unselect
						mHighlightedID = -1;
						refreshBoardState(false);
						return true;
					}
					
					
					for (int i=0; i<m_currentLegalMoveCount; i++)
					{
						m_animateMoveInfo = (int[])eng_getMoveData(i);
						if (m_animateMoveInfo[0] == mHighlightedID && m_animateMoveInfo[1] == target.id && isAPieceMove_MOVE_DATA(m_animateMoveInfo) )
						{
							// Read before element 3 is overwritten. When elements 2 and 3 differ,
							// the move goes to the activity as message 106 instead of animating
							// directly.
							boolean args = m_animateMoveInfo[2]!=m_animateMoveInfo[3];
							m_animateMoveType = 0;
							mHighlightedID = -1;
							
							
							//set the move time in seconds, at least 1
							m_animateMoveInfo[3] = ((int)mTimeIntoMove+999) / 1000;
							if (m_animateMoveInfo[3] < 1)
								m_animateMoveInfo[3] = 1;
							
							// Elements 8 to 14 shift down into 4 to 10 and element 11 is cleared,
							// so the move data must hold at least 15 entries.
							m_animateMoveInfo[4] = m_animateMoveInfo[8];
							m_animateMoveInfo[5] = m_animateMoveInfo[9];
							m_animateMoveInfo[6] = m_animateMoveInfo[10];
							m_animateMoveInfo[7] = m_animateMoveInfo[11]; 
							m_animateMoveInfo[8] = m_animateMoveInfo[12];
							m_animateMoveInfo[9] = m_animateMoveInfo[13]; 
							m_animateMoveInfo[10] = m_animateMoveInfo[14]; 
							m_animateMoveInfo[11] = 0;
							
							// With pro mode 1 and confirmation on, the clock keeps running until
							// the move is confirmed.
							if (!(m_ProMode==1 && m_confirmMoves))
								stopTimer();
							if (!args)
								setupMoveAnim(true);		//player move
							else
							{
								mActivityHandler.sendMessage(mActivityHandler.obtainMessage( 106 ));
							}
							 
							return true;
						}
					}
					
					//select piece
					int pieceType = eng_getPieceOnBoard((int)target.id);
					// Code 16 is never selectable. Any other piece is selectable only when its
					// code's parity matches the current player.
					if (pieceType != 16 && pieceType%2 == eng_getCurrentPlayer())
					{
						mHighlightedID = target.id;
						
						refreshBoardState(false);
						return true;
					}
					
					refreshBoardState(false);
					return false;
				}				
				else
				{
					int pieceType = eng_getPieceOnBoard((int)target.id);
					if (pieceType!=16 && pieceType%2 == eng_getCurrentPlayer())
					{
						mHighlightedID = target.id;
						
						refreshBoardState(false);
						return true;
					}
				}
			}
		}
		
		{
			// Every path that does not return earlier clears the highlight.
			mHighlightedID = -1;
			refreshBoardState(false);
		}
		
		return false;
	}


	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void setMultiplayerMatchOverState(int matchOverState)
	{
		mMultiplayerMatchOver = matchOverState;
	}

	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void setThinkingTime_BasedOnCPULevel() {

		int cpuStrength = m_AIStrength;
		
		int cpuType = m_AIType;

		int curPlayer = eng_getCurrentPlayer();
		// The current player indexes the two-entry timer arrays, so it must be 0 or 1.
		if (m_gameTimers[curPlayer]>0)
		{
			int curMove = eng_getCurrentMoveInHistory()/2;
			int secsBank = (eng_getTimeRemaining(curPlayer)+999) / 1000;
			if (secsBank>0)
			{
				final int defaultMovesToGo = 20;
				final int valueMinPerMove = 400;
				
				int movesToGo = defaultMovesToGo + curMove;
				// Example: 300 s left at move 10 gives 20+10=30 moves to go, 400/30=13,
				// (13+20)*4/3=44 and 300/44=6, so 6000 ms. At strength 15 this scales to 3000 ms.
				// When secsBank is below the divisor the result is 0 and the 500 ms floor applies.
				int timeMax = secsBank / ((valueMinPerMove / movesToGo + defaultMovesToGo) * 4 / 3);
				timeMax *= 1000;
				mTargetThinkingTime = timeMax;
				

				//scale the time by strength
				mTargetThinkingTime = mTargetThinkingTime * cpuStrength / 30L;
			
				if (mTargetThinkingTime < 500)
					mTargetThinkingTime = 500;
			}
		}
		else
		{
			// Untimed example: type nonzero and strength 20 gives 20+70/17=24, then 576/48=12, so
			// 36000 ms plus 0 to 11 ms of randomness.
			if (cpuType!=0 && cpuStrength >= 15)
				cpuStrength += (cpuStrength+50)/17;
			
			int thinkingTime = (cpuStrength*cpuStrength)/48;
			// nextInt needs a positive bound, so this clamp must stay ahead of the random step.
			if (thinkingTime<1)
				thinkingTime = 1;
			mTargetThinkingTime = thinkingTime*1000*3;	//seconds to milliseconds, tripled
			mTargetThinkingTime += mRandom.nextInt(thinkingTime);
			if (mTargetThinkingTime < 10000)
				mTargetThinkingTime = 10000;		//minimum of 10 seconds
		}
	}
	
	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void setThinkingTime_BasedOnTutorLevel() 
	{
		// m_tutorLevel must be between 1 and 8, matching the two level tables. Level 0 would index
		// out of range.
		int cpuLevel = levels_fixedTutorLevel[m_tutorLevel-1];
		int cpuType = levels_fixedTutorAI[m_tutorLevel-1];
		
		int curPlayer = eng_getCurrentPlayer();
		if (m_gameTimers[curPlayer]>0)
		{
			int curMove = eng_getCurrentMoveInHistory()/2;
			int secsBank = (eng_getTimeRemaining(curPlayer)+999) / 1000;
			if (secsBank>0)
			{
				final int defaultMovesToGo = 20;
				final int valueMinPerMove = 400;
				
				int movesToGo = defaultMovesToGo + curMove;
				int timeMax = secsBank / ((valueMinPerMove / movesToGo + defaultMovesToGo) * 4 / 3);
				timeMax *= 1000;
				mTargetThinkingTime = timeMax;
				

				//scale the time by level
				mTargetThinkingTime = mTargetThinkingTime * cpuLevel/ 30L;
			
				if (mTargetThinkingTime < 500)
					mTargetThinkingTime = 500;

			}
		}
		else
		{	
			if (cpuType!=0 && cpuLevel >= 15)
				cpuLevel += (cpuLevel+50)/17;
			
			int thinkingTime = (cpuLevel*cpuLevel)/48;
			if (thinkingTime<1)
				thinkingTime = 1;
			mTargetThinkingTime = thinkingTime*3*1000;	//seconds to milliseconds, tripled
			mTargetThinkingTime += mRandom.nextInt(thinkingTime);
			if (mTargetThinkingTime < 10000)
				mTargetThinkingTime = 10000;		//minimum of 10 seconds
		}
		
	}
	

	//===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
	public void setUpNewGame()
	{
		int currentTime = (int)SystemClock.elapsedRealtime();
		// Both game timers and both move timers are passed every time, whatever the mode.
		eng_initNewGame(currentTime, m_handicap, m_gameTimers[0],m_gameTimers[1],m_moveTimers[0],m_moveTimers[1], m_engineFilePathPersist);
		eng_setTimeIntoMove(0,0);
		eng_setTimeIntoMove(1,0);
		m_gameTestGameState = eng_testGameState();
		if (showThreatenedPieces())
			eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
		
		m_hintSquare1 = m_hintSquare2 = -1;
		m_gameElapsedTimeHangover = 0;
		
		mHighlightedID = -1;
		mPieceSelected = false;
		mTimeIntoMove = 0;
		
		// The d-pad selector restarts at square (4,4).
		m_selectorX = 4;
		m_selectorY = 4;
	}

}
