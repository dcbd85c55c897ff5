package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
	/**
	 * Parallel arrays indexed by CPU level, 0 to 11. The tutor arrays hold 8 entries, indexed by
	 * levels_autoTutorLevelIndex or by tutor level minus one.
	 */
	public static final int levels_difficultyArray[] = { 1, 1, 2, 3, 2, 6, 10, 15, 15, 17, 23, 30 };
	public static final int levels_typeArray[] =       { 8448, 8448, 8448, 8448, 8448, 8448, 256, 256, 257, 2088971, 2088971, 2088971 };
	public static final int levels_styleArray[] =      { 61865984, 39845888, 35651584, 35651584, 2103424, 2103328, 1054720, 1054720, 6144, 6144, 6144, 6144 };
	public static final int levels_fixedTutorLevel[] = { 7, 9, 10, 12, 14, 16, 18, 21 };
	public static final int levels_fixedTutorAI[] =    { 1, 1, 1, 2088971, 2088971, 2088971, 2088971, 2088971 };
	public static final int levels_autoTutorLevelIndex[] = {1, 2,2,2, 3,3,3, 4,4, 5, 6,6 };
	
	public int m_gameElapsedTimeHangover;
	
	private boolean m_allowCPUDrawResign;
	private boolean m_showThinking;
	
	public int m_hintType;
	
	private int m_flippedPiecesMode;
	public int m_gameCompleted;
	public boolean m_moveNeedsConfirming = false;

	private int m_tutorLevel;
	
	private boolean m_showAdvancedUnsafeMoves;
	public boolean m_3d;

	public boolean m_tempBlockTimerUpdate = false;
	public int m_gameTimers[] = new int[2];
	public int m_gameTestGameState = 0;
	public int m_ProMode;
	private ImageView m_thinkingAnim;
	private ImageView m_thinkingAnim_Teach;
    public int[] mMidThinkMove;
    public int[] mMidThinkMove_Prev;
    public long mlastMidThinkUpdateTime;
	
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	
	public boolean m_castlingMove = false;
	public  boolean m_castlingMove_JumpMade = false;
	
    //AI IS THINKING
    public boolean m_aiThinking = false;
    public boolean m_aiForceStop = false;
    public boolean m_abandonSearch = false;
    public boolean m_tutorMoving = false;
    private Thread m_currentAIThread = null;

    public	int	m_animateMoveType;
    public	int[] m_animateMoveInfo;
    public  boolean m_animateHintPauseDone;

	public int	m_hintSquare1;
	public int	m_hintSquare2;

	boolean isMultiplayerViewOnlyMove = false;
	protected GridSquareBase m3d_TargetSquare = null;

	public int m_AIStrength;
	public int m_AIStyle;
	public int m_AIType;
	
	/**
	 * Abandon is sent only while a search runs. The force flag is set either way and cleared when
	 * a thread finishes or a new search starts.
	 */
	public void forceAIStop()
	{
		if (m_aiThinking)
		{
			eng_generateAIMove_Abandon();
		}
		m_aiForceStop = true;
	}
	
	public void forceSizeChanged( int w, int h )
	{
        onSizeChanged( w, h, 0, 0);
	}
	
	/*
	 * Starts the AI search on a background thread, either for the computer's own move
	 * or for a hint/tutor move on the player's turn.
	 */
	public boolean findAIMove( boolean for_hint, int hint_type, boolean stretchExtra )
	{
		if ( m_ProMode == 1 )
		{
			//Hints are blocked in this mode
			if ( for_hint ) return false;
		}
		
		int lvlStrength, lvlStyle, lvlType;
		m_tutorMoving = false;
		if ( m_aiThinking ) Log.e("AI","-------- AI ALREADY THINKING!!!!!!! -------  ");
		// On the player's turn only a hint search may go ahead.
		if ( !isAIMove() )
		{
			if ( isAIMove() || !for_hint ) 
			{
				return false;
			}
		}
		
		// 0 means normal move animation, 1 means hint animation.
		m_animateMoveType = 0;
        mTargetThinkingTime = 1000;
        
        mlastMidThinkUpdateTime = -1000;
        mMidThinkMove = null;
        mMidThinkMove_Prev = null;
        
		if ( for_hint )
		{
			if ( isAIMove() )
			{
				Log.e("AI","-------- HINT ON COMPUTER TURN!!!!!!! -------  ");
				return false;
			}
			
			m_hintType = hint_type;
			
			// A hint already found is replayed without a new search, and message 105 is sent at
			// once.
			if ( m_hintSquare1 != -1 && m_hintSquare2 != -1 && m_hintType == 0 )
			{
				m_animateMoveInfo = eng_getMoveData(-1);
				if ( isAPieceMove_MOVE_DATA(m_animateMoveInfo) )
				{
					refreshBoardState(true);

					m_animateHintPauseDone = false;
					m_animateMoveType = 1;
					
			        m_aiThinking = false;
			        m_aiForceStop = false;

					if ( mActivityHandler != null )
					{
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage(105) );
					}
					
					m_abandonSearch = false;
					
					return true;
				}
			}
            
            m_hintSquare1 = -1;
            m_hintSquare2 = -1;
            
            if ( m_hintType == 0 || m_hintType == 1 )
            {
	            if ( isTwoPlayerGame() )
	            {
					// Tutor level 0 uses fixed index 6. Otherwise the level is 1-based, valid from
					// 1 to 8.
					if ( m_tutorLevel == 0 )
					{
		        		lvlStrength = levels_fixedTutorLevel[6];
		        		lvlType = levels_fixedTutorAI[6];
					}
					else
					{
		        		lvlStrength = levels_fixedTutorLevel[ m_tutorLevel-1 ];
		        		lvlType = levels_fixedTutorAI[m_tutorLevel-1]; 
					}
	            }
	            else
	            {
	            	int tmpLevel = 0;
					if ( m_tutorLevel==0 || m_hintType == 0 )
					{
						//Find the level index that matches the current AI settings
						for( int z=0; z<levels_difficultyArray.length; z++ )
						{
							if ( m_AIStrength == levels_difficultyArray[z] )
							{
								if ( m_AIStyle == levels_styleArray[z] )
								{
									if ( m_AIType == levels_typeArray[z] )
									{
										tmpLevel = z;
										break;
									}
								}
							}
							tmpLevel = -1;
						}
						if ( tmpLevel == -1 )
						{
			        		lvlStrength = levels_fixedTutorLevel[4];
			        		lvlType = levels_fixedTutorAI[4];
						}
						else
						{
			        		// Maps the CPU level index to a tutor index, e.g. level index 5 gives
			        		// tutor index 3, which is strength 12 with type 2088971.
			        		lvlStrength = levels_fixedTutorLevel[ levels_autoTutorLevelIndex[tmpLevel] ];
			        		lvlType = levels_fixedTutorAI[ levels_autoTutorLevelIndex[tmpLevel] ];
						}
					}
					else
					{
						lvlStrength = levels_fixedTutorLevel[ m_tutorLevel-1 ];
						lvlType = levels_fixedTutorAI[ m_tutorLevel-1 ];
					}
					// Any strength below the top tutor level of 21 becomes tutor index 6, which is
					// 18, so a level of 7 rises to 18 while 21 is left as it is.
					if ( stretchExtra && lvlStrength < 21 )
					{
		        		lvlStrength = levels_fixedTutorLevel[6];
		        		lvlType = levels_fixedTutorAI[6];
					}
	            }
            }
            else
            {
            	if ( m_hintType == 2 )
            	{
            		lvlStrength = 30;
            	}
            	else
            	{
            		lvlStrength = 3;
            	}
        		lvlType = 1;
            }
            
			refreshBoardState(true);

			m_animateHintPauseDone = false;
			m_animateMoveType = 1;
			
			if ( m_hintType != 0 && m_hintType != 2 )
			{
				if ( m_thinkingAnim_Teach != null )
				{
			        GridSquareBase sq = getSquare(55);
			        // Upside-down teacher for the second player in 2D when flipped mode is 2 or 3.
			        if ( isTwoPlayerGame() && eng_getCurrentPlayer() == 1 
			        		&& ( ( m_flippedPiecesMode == 2 )
								|| ( m_flippedPiecesMode == 3 ) ) 
							&& !m_3d )
					{
			            m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1_u);
					}
					else
					{
			            m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1);

					}
			        // Two squares tall and 98/120 of that wide, e.g. a square of 60 gives 98 by
			        // 120.
			        m_thinkingAnim_Teach.setLayoutParams(new FrameLayout.LayoutParams((sq.sizeX*2)*98/120, sq.sizeX*2, Gravity.CENTER ));
					m_thinkingAnim_Teach.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			        if(null!=frameAnimation)
			        {
			        	// Stopping first makes start() replay from the first frame even if the
			        	// animation is still running.
			        	frameAnimation.stop();
			        	frameAnimation.start();
			        }
				}
			}
			else
			{
				m_thinkingAnim.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
		        if(null!=frameAnimation)
		        {
		        	frameAnimation.stop();
		        	frameAnimation.start();
		        }
			}
			
            if ( m_tutorLevel > 0 && m_hintType == 1 )
            {
            	setThinkingTime_BasedOnTutorLevel();
            }
            else
            {
            	if ( isSinglePlayerGame() )
            	{
            		setThinkingTime_BasedOnCPULevel();  //So we use AI settings
            	}
            	else
            	{
            		mTargetThinkingTime = 20000;
            	}
            }

            int curPlayer = eng_getCurrentPlayer();
            long maxExtra = 72000;
            if ( m_hintType == 2 )
            {
          		mTargetThinkingTime = 72000;  //Allow a very long time
            }
			else
			{
				if ( m_tutorLevel>0 && m_hintType == 1 )
				{
					if ( mTargetThinkingTime < 5000 ) mTargetThinkingTime = 5000;
					maxExtra = mTargetThinkingTime/2 - 4000;
				}
				else
				{
					// Tenfold faster than a plus-one-second rule, e.g. a target of 1000 gives
					// 30999 / 30 = 1033, plus 1000 = 2033 ms.
					maxExtra = (30000+mTargetThinkingTime-1)/30;
					maxExtra+=1000;
				}
				if ( m_hintType == 1 && m_tutorLevel == 8 )
				{
		        	maxExtra = 72000;  //Allow it to think lots more!!!
				}
				
				// On a clock, half the remaining time is used, but never more than maxExtra.
				if ( m_gameTimers[curPlayer] > 0 )
				{
					int timeleft = eng_getTimeRemaining(curPlayer);
					mTargetThinkingTime = timeleft/2;
					if ( mTargetThinkingTime > maxExtra )
					{
						mTargetThinkingTime = maxExtra;
					}
				}
				else
				{
					mTargetThinkingTime = maxExtra;
				}
			}
            // Time already spent on this turn is added, so the target is measured on the same
            // clock as mTimeIntoMove.
            mTargetThinkingTime+= mTimeIntoMove;
            
            lvlStyle = 0;
		}
		else
		{
			lvlStrength = m_AIStrength;
			lvlStyle = m_AIStyle;
			lvlType = m_AIType;

            setThinkingTime_BasedOnCPULevel();
		}

        m_aiThinking = true;
        m_aiForceStop = false;
        m_abandonSearch = false;
        
    	final boolean	for_hint_final = for_hint;
    	final int 		strength1 = lvlStrength;
    	final int 		style1 = lvlStyle;
    	final int 		type1 = lvlType;
    	// Draw and resign offers are allowed only for real CPU moves, never for hints or demos.
    	final int 		allowCPUDraw1 = ( !for_hint && !isDemo() && m_allowCPUDrawResign )?1:0;
        m_currentAIThread = new Thread()
        {
          @Override
          public void run()
          {
	        	m_aiThinking = true;
	        	m_aiForceStop = false;
	        	m_abandonSearch = false;
			
	        	// Taken before the search so the wait below checks the timer of the side that was
	        	// thinking.
	        	int originalCurrentPlayer = eng_getCurrentPlayer(); //So we can track the auto-thinking time
			eng_generateAIMove_Start(strength1, style1, type1, allowCPUDraw1, for_hint_final?1:0);
			// Continue returns true once the search is finished. The stop flags are polled between
			// slices.
			while( !eng_generateAIMove_Continue() )
			{
				if ( m_aiForceStop )
				{
					break;
				}
				if ( m_abandonSearch )
				{
					break;
				}
			}
			long origTimeIntoMove = mTimeIntoMove;
	            // This thread never changes mTimeIntoMove, so the 600 ms wait ends only when
	            // something else advances it, or on a stop flag or an interrupt.
	            if ( m_AIStrength >= 2 && m_showThinking )
	            {
	            	//Keep thinking for a minimum time before the move is shown
	            	if ( m_ProMode == 0 && m_gameTimers[originalCurrentPlayer] == 0 )
	            	{
		            int minExtraThinking = 600;
	    			while ( true )
	    			{
	          			if ( mTimeIntoMove-origTimeIntoMove < minExtraThinking )
	          			{
				        	if ( m_aiForceStop )
				        	{
								break;
				        	}
				        	if ( m_abandonSearch )
				        	{
								break;
				        	}
	        				try { sleep(50); } catch (InterruptedException e) { break; }
	          			}
	          			else break;
	    			}
	            	}
	            }
	        	m_aiThinking = false;
	        	m_aiForceStop = false;
	        	// An abandoned search delivers no result. The flag is cleared afterwards so the
	        	// next search starts clean.
	        	if ( mActivityHandler != null && !m_abandonSearch )
	        	{
	        		mActivityHandler.sendMessage( mActivityHandler.obtainMessage(105) );
	        	}
	    		m_abandonSearch = false;
          }
        };
        m_currentAIThread.start();
        
        return true;
	}

	@Override
    public boolean gameSpecificGetNextAnimation()
    {
    	if ( m_animateMoveType == 0 )
    	{
    		if ( m_castlingMove && !m_castlingMove_JumpMade )
    		{
    			int rookFrom = -1;
    			int rookTo = -1;
    			if ( m_animateMoveInfo[1] == 22 )  //White KingsideCastle
    			{
        			rookFrom = 21;
        			rookTo = 23;
    			}
    			else if ( m_animateMoveInfo[1] == 26 )  //White QueensideCastle
    			{
        			rookFrom = 28;
        			rookTo = 25;
    			}
    			else if ( m_animateMoveInfo[1] == 92 )  //Black KingsideCastle
    			{
        			rookFrom = 91;
        			rookTo = 93;
    			}
    			else if ( m_animateMoveInfo[1] == 96 )  //Black QueensideCastle
    			{
        			rookFrom = 98;
        			rookTo = 95;
    			}
    			
    			if ( rookFrom != -1 )
    			{
    				int[] piecesInfo = getPieceImages();
    				GridSquareBase sq = getSquare(m_animateMoveInfo[0]);
    				short pieceType = sq.floaterTypeID;
    				if ( pieceType == 10 || pieceType == 11 )
    				{
	    				loadFloaterImage( m_animateMoveInfo[1],
	    						piecesInfo[pieceType],
	    						pieceType,
	    						Bitmap.Config.ARGB_8888 );
	    				loadFloaterImage( m_animateMoveInfo[0],
	    						-1,
	    						(short)-1,
	    						Bitmap.Config.ARGB_8888 );
	    				{
	            			sq = getSquare(rookFrom);
	            			m3d_TargetSquare = getSquare(rookTo);
	            			int animFrames = getPieceAnimationFrames( rookFrom, rookTo );
                			setupAnimation_Auto( rookFrom, 
                					rookTo, 
                					sq.floaterRotation_Fixed, 
                					sq.floaterRotation_Fixed, 
                					animFrames
                					,15 );

                    		// Message 103 fires 120 ms before the rook finishes, e.g. 10 frames of
                    		// 15 ms gives 30 ms.
                    		mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(103),animFrames*15-120);
	    				}
	            		// Marks the rook jump as done so the next call does not repeat it.
	            		m_castlingMove_JumpMade = true;
	    				return true;
	    			}
    			}
    		}
    	}
    	else if ( m_animateMoveType == 1 )
    	{
    		// First call after a hint adds a pause that does not fade (alpha 255 to 255). Later
    		// calls end the animation.
    		if ( !m_animateHintPauseDone )
    		{
    			m_animateMoveInfo[0] = -1;
    			setupAnimation_Alpha( 255, 255, 
    					0, 20, 0, 20, false );
    			m_animateHintPauseDone = true;
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * See if the move has resulted in any interesting outcome
	 */
	@Override
    public boolean gameSpecificMakeMove( boolean dragging )
    {
    	// Hint animations never play a move.
    	if ( m_animateMoveType == 1 ) return false;
    	if ( m_animateMoveInfo[0] == -1 ) return false;

        boolean moveMade = false;
		// Read before the move is played, so it reflects the side that moved.
		boolean isAIMove = isAIMove();

        boolean enPassantCapture = false;
        boolean justMadeDoublePawnMove = false;
		// Read before the move is played, while the board still holds the moving piece. A capture
		// onto a square holding 16 from a different file (square % 10) counts as en passant.
		if ( ( eng_getPieceOnBoard( m_animateMoveInfo[0] ) <=1 ) && ( eng_getPieceOnBoard( m_animateMoveInfo[1] ) == 16 ) )
        {
			if ( ( m_animateMoveInfo[0]%10 != m_animateMoveInfo[1]%10 ) )
			{
				enPassantCapture = true;
			}
        }
        else if ( ( eng_getPieceOnBoard( m_animateMoveInfo[0] ) == 10 )
        		 || ( eng_getPieceOnBoard( m_animateMoveInfo[0] ) == 11 ) )
		{
        	if ( ( m_animateMoveInfo[0] == (m_animateMoveInfo[1]+2) )
        		 || ( m_animateMoveInfo[0] == (m_animateMoveInfo[1]-2) ) )
			{
				justMadeDoublePawnMove = true;
			}
		}

		// Preview only: the move is played so the board redraws with it and is then rewound. With
		// castling this waits until the rook has also moved.
		if ( m_moveNeedsConfirming && (!m_castlingMove||(m_castlingMove&&m_castlingMove_JumpMade)) )
    	{
    		//Animate it back again
	        m_animateMoveInfo[3] = 0;
	        boolean moveLegal = eng_isMoveLegal( m_animateMoveInfo );
	        if ( moveLegal )
	        {
		        eng_playUserMove( m_animateMoveInfo );
	        }
	        
	        // Keeps the timers from updating during the preview redraw.
	        m_tempBlockTimerUpdate = true;
			refreshBoardState( false );
			m_tempBlockTimerUpdate = false;
			eng_rewindSingleMove();
	        return true;
    	}
    	
    	// The king half of castling has been animated but the rook has not, so nothing is played
    	// yet.
    	if ( m_castlingMove && !m_castlingMove_JumpMade )
    	{
			return true;
    	}
    	
		if ( eng_playUserMove( m_animateMoveInfo ) )
		{
			if ( !isMultiplayerViewOnlyMove )
			{
	    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 116 ) );
			}
			else
			{
	    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 117 ) );
			}
			isMultiplayerViewOnlyMove = false;
  			// A committed move resets time-into-move for both players and the carried-over time.
  			eng_setTimeIntoMove( 0, 0 );
  			eng_setTimeIntoMove( 1, 0 );
  			mTimeIntoMove = 0;
  			m_gameElapsedTimeHangover = 0;
  	    	
			moveMade = true;

			if ( isAPieceMove_MOVE_SETUP(m_animateMoveInfo) )
			{
				m_hintSquare1 = -1;
				m_hintSquare2 = -1;
			}
  	    	
			m_gameTestGameState = eng_testGameState();
			
			// A demo stops after 60 moves in history, skipping game-over handling.
			if ( isDemo() && eng_getCurrentMoveInHistory() >= 60 )
			{
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( 101 ), 50 );
				return true;
			}
			
			if ( isGameOver() )
			{
				m_gameCompleted = eng_testTimerState();
				if ( m_gameTestGameState == 2
						|| m_gameTestGameState == 3 )
				{
					mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 107 ) );
				}
				refreshBoardState( false );
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( 101 ), 200 );
				return moveMade;
			}
			else
			{
				if ( showThreatenedPieces() )
				{
		    		eng_processThreatenedPieces( m_showAdvancedUnsafeMoves );
				}

				// A nonzero [7] takes precedence. En passant and double-step messages are sent
				// only for AI moves.
				if ( m_animateMoveInfo[7] > 0 )
				{
		    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 114 ) );
				}
				else if ( isAIMove )
				{
					if ( enPassantCapture )
					{
			    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 108 ) );
					}
					else if ( justMadeDoublePawnMove )
					{
			    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 109 ) );
					}
				}
			}
		}
    	
		return moveMade;
    }
}
