package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
	
	/**
	 * Twelve entries in six pairs, one pair per piece type. Every image, shadow and width table
	 * here must keep this order, because they all share the same piece index.
	 */
	public static final int pieceImages_orig[] =
    { 
	R.drawable.wp,
	R.drawable.bp,
	R.drawable.wn,
	R.drawable.bn,
	R.drawable.wb,
	R.drawable.bb,
	R.drawable.wr,
	R.drawable.br,
	R.drawable.wq,
	R.drawable.bq,
	R.drawable.wk,
	R.drawable.bk
    };
	
	public static final int pieceImages_alt2[] =
    { 
	R.drawable.wp3,
	R.drawable.bp3,
	R.drawable.wn3,
	R.drawable.bn3,
	R.drawable.wb3,
	R.drawable.bb3,
	R.drawable.wr3,
	R.drawable.br3,
	R.drawable.wq3,
	R.drawable.bq3,
	R.drawable.wk3,
	R.drawable.bk3
    };
	
	public static final int pieceImages_3d_06[] =
    { 
    R.drawable.wp_3d_06,
    R.drawable.bp_3d_06,
	R.drawable.wn_3d_06,
	R.drawable.bn_3d_06,
	R.drawable.wb_3d_06,
	R.drawable.bb_3d_06,
	R.drawable.wr_3d_06,
	R.drawable.br_3d_06,
	R.drawable.wq_3d_06,
	R.drawable.bq_3d_06,
	R.drawable.wk_3d_06,
	R.drawable.bk_3d_06,
    };
	
	public static final int pieceImages_3d_06_reflect[] =
    { 
    R.drawable.wp_3d_06_reflect,
    R.drawable.bp_3d_06_reflect,
	R.drawable.wn_3d_06_reflect,
	R.drawable.bn_3d_06_reflect,
	R.drawable.wb_3d_06_reflect,
	R.drawable.bb_3d_06_reflect,
	R.drawable.wr_3d_06_reflect,
	R.drawable.br_3d_06_reflect,
	R.drawable.wq_3d_06_reflect,
	R.drawable.bq_3d_06_reflect,
	R.drawable.wk_3d_06_reflect,
	R.drawable.bk_3d_06_reflect,
    };
	
	public static final int pieceImages_3d_06_reflect_blurred[] =
    { 
    R.drawable.wp_3d_06_reflect_blurred,
    R.drawable.bp_3d_06_reflect_blurred,
	R.drawable.wn_3d_06_reflect_blurred,
	R.drawable.bn_3d_06_reflect_blurred,
	R.drawable.wb_3d_06_reflect_blurred,
	R.drawable.bb_3d_06_reflect_blurred,
	R.drawable.wr_3d_06_reflect_blurred,
	R.drawable.br_3d_06_reflect_blurred,
	R.drawable.wq_3d_06_reflect_blurred,
	R.drawable.bq_3d_06_reflect_blurred,
	R.drawable.wk_3d_06_reflect_blurred,
	R.drawable.bk_3d_06_reflect_blurred,
    };
	
	/**
	 * Each shadow appears twice so both entries of a pair share one shadow. The table keeps twelve
	 * entries so it can be indexed like the image tables.
	 */
	public static final int pieceImages_3d_06_shadow[] =
    { 
    R.drawable.p_3d_04_shadow,
    R.drawable.p_3d_04_shadow,
    R.drawable.n_3d_04_shadow,
    R.drawable.n_3d_04_shadow,
    R.drawable.b_3d_04_shadow,
    R.drawable.b_3d_04_shadow,
    R.drawable.r_3d_04_shadow,
    R.drawable.r_3d_04_shadow,
    R.drawable.q_3d_04_shadow,
    R.drawable.q_3d_04_shadow,
    R.drawable.k_3d_04_shadow,
    R.drawable.k_3d_04_shadow,
    };
	
	public static final int pieceImages_3d_07[] =
    { 
    R.drawable.wp_3d_07,
    R.drawable.bp_3d_07,
	R.drawable.wn_3d_07,
	R.drawable.bn_3d_07,
	R.drawable.wb_3d_07,
	R.drawable.bb_3d_07,
	R.drawable.wr_3d_07,
	R.drawable.br_3d_07,
	R.drawable.wq_3d_07,
	R.drawable.bq_3d_07,
	R.drawable.wk_3d_07,
	R.drawable.bk_3d_07,
    };
	
	public static final int pieceImages_3d_07_reflect[] =
    { 
     R.drawable.wp_3d_07_reflect,
     R.drawable.bp_3d_07_reflect,
	 R.drawable.wn_3d_07_reflect,
	 R.drawable.bn_3d_07_reflect,
	 R.drawable.wb_3d_07_reflect,
	 R.drawable.bb_3d_07_reflect,
	 R.drawable.wr_3d_07_reflect,
	 R.drawable.br_3d_07_reflect,
	 R.drawable.wq_3d_07_reflect,
	 R.drawable.bq_3d_07_reflect,
	 R.drawable.wk_3d_07_reflect,
	 R.drawable.bk_3d_07_reflect,
    };
	
	public static final int pieceImages_3d_07_reflect_blurred[] =
    { 
     R.drawable.wp_3d_07_reflect_blurred,
     R.drawable.bp_3d_07_reflect_blurred,
	 R.drawable.wn_3d_07_reflect_blurred,
	 R.drawable.bn_3d_07_reflect_blurred,
	 R.drawable.wb_3d_07_reflect_blurred,
	 R.drawable.bb_3d_07_reflect_blurred,
	 R.drawable.wr_3d_07_reflect_blurred,
	 R.drawable.br_3d_07_reflect_blurred,
	 R.drawable.wq_3d_07_reflect_blurred,
	 R.drawable.bq_3d_07_reflect_blurred,
	 R.drawable.wk_3d_07_reflect_blurred,
	 R.drawable.bk_3d_07_reflect_blurred,
    };
	
	/**
	 * Same pairing and length rule as the table above.
	 */
	public static final int pieceImages_3d_07_shadow[] =
    { 
    R.drawable.p_3d_03_shadow,
    R.drawable.p_3d_03_shadow,
    R.drawable.n_3d_03_shadow,
    R.drawable.n_3d_03_shadow,
    R.drawable.b_3d_03_shadow,
    R.drawable.b_3d_03_shadow,
    R.drawable.r_3d_03_shadow,
    R.drawable.r_3d_03_shadow,
    R.drawable.q_3d_03_shadow,
    R.drawable.q_3d_03_shadow,
    R.drawable.k_3d_03_shadow,
    R.drawable.k_3d_03_shadow,
    };
	
	/**
	 * One value per piece index, equal within each pair. Keep twelve entries in the shared order.
	 */
	public static final double pieceImages_3d_01_piece_width[] =
	    { 
	    0.450,
	    0.450,
	    0.610,
	    0.610,
	    0.530,
	    0.530,
	    0.530,
	    0.530,
	    0.560,
	    0.560,
	    0.570,
	    0.570,
	    };
	
	
	/**
	 * Each row is a full image set indexed by piece. A row with fewer than twelve entries would
	 * break lookups for the later pieces.
	 */
	public static final int pieceArray[][] =
	{
	  ChessGridView.pieceImages_orig,
	  ChessGridView.pieceImages_alt,
	  ChessGridView.pieceImages_alt2,
	  ChessGridView.pieceImages_alt3,
	  ChessGridView.pieceImages_xmas,
	  ChessGridView.pieceImages_alt4,
	  ChessGridView.pieceImages_alt5,
	};
	
	private TextView m_timerText1;
	private TextView m_timerText2;
	private TextView m_opening1;
	private TextView m_messageText1;
	private TextView m_messageText2;
	
	private ImageView m_thinkingAnim;
	private ImageView m_thinkingAnim_Teach;
	private ImageView m_check1;
	private ImageView m_check2;
	
	private LinearLayout m_info1;
	private LinearLayout m_info2;
	
	public int mMoveData[] = new int[16];
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;

	public boolean m_moveNeedsConfirming = false;
	public boolean m_tempBlockTimerUpdate = false;
	public boolean m_EndGameAnim_InProgress = false;
	
	public int m_playerType[] = new int[2];
	public int m_gameTimers[] = new int[2];
	public int m_moveTimers[] = new int[2];
	public int m_handicap;
	public byte m_engineFilePath[];
	
	public int m_GameID;
	
	public int m_StatsLogged;

	public boolean m_isMultiplayerMatch = false;
	public int mMultiplayerMatchOver = 0;
	
	/**
	 * Fixed 21600-byte buffer. Anything written into it must fit within that size.
	 */
	public byte mMoveHistory[] = new byte[21600];
	
	/**
	 * Fixed size of 400 bytes.
	 */
	public byte m_engineFilePathPersist[] = new byte[200*2];
	
	private ImageView m_AIHappyFace;
	
	public int m_gameTestGameState = 0;
	public int m_gameCompleted;

	public int m_ProMode;
	public int m_boardType;
	public boolean m_3d;
	public boolean m_hdBoards;
	
	private Random mRandom = new Random();
	private Handler mTimerHandler = new Handler();
	public int m_gameElapsedTimeHangover;
	public long mStartTime = 0;
	public long mlastMidThinkUpdateTime;
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	
	public int m_currentLegalMoveCount;
	
	
	public boolean m_animateHintPauseDone;
	
	public int[] mMidThinkMove;
    public int[] mMidThinkMove_Prev;
    private boolean m_showThinking;
    public int m_animateMoveType;
    public int m_animateMoveInfo[];
    public int m_selectorX;
    public int m_selectorY;
    public int m_hintType;
    public int m_hintSquare1;
    public int m_hintSquare2;
    public int m_AIStyle;
    public int m_pieceType;
    
    public boolean m_castlingMove = false;
    public boolean m_castlingMove_JumpMade = false;
    
	/**
	 * The board starts locked.
	 */
	public boolean m_boardLocked = true;
	
	private ImageButton m_undoButton = null;
	private Button m_menuButton = null;
	private Button m_confirm1 = null;
	private Button m_confirm2 = null;
	private ImageButton m_endGameButton = null;
	
	private ImageView m_takenArray1[] = null;
	
	private ImageView m_takenArray2[] = null;
			
	public boolean m_finishedAnimating = false;
	private float m_menuButtonTextSize = 1.0f;
	
	private boolean m_inactiveBoard;
    private boolean m_showAids_1;
    private boolean m_showAids_2;
    private boolean m_showUnsafeMoves;
    private boolean m_showAdvancedUnsafeMoves;
    private boolean m_coords;
    private boolean m_openingsOn;
    private boolean m_showThreats;
    private boolean m_confirmMoves;
    private boolean m_allowCPUDrawResign;
    private boolean m_flippedBoard;
    private boolean m_dangerMultiplayer;
    private boolean m_hideUndo;
    private int m_tutorLevel;
    private int m_flippedPiecesMode;
    
    public int m_AIStrength;
	public int m_AIType;
	public int m_targetScore;
	
	public boolean m_aiThinking = false;
	public boolean m_aiForceStop = false;
	public boolean m_abandonSearch = false;
	
	public boolean m_tutorMoving = false;
	
	private Thread m_currentAIThread = null;
	
	/**
	 * Polls the engine's timer state. It reposts itself every 200 ms only while the state is 0.
	 * States 6 and 7 end the game, and any other state just stops polling.
	 */
	private Runnable mUpdateTimeTask = new Runnable() 
	{
			public void run() 
			{
				
				int currentPlayer = eng_getCurrentPlayer();
				// Elapsed time for the current move includes time carried over. For example, start
				// 10000, uptime 12500 and hangover 3000 give 5500 ms.
				mTimeIntoMove = SystemClock.uptimeMillis() - mStartTime;
				mTimeIntoMove += m_gameElapsedTimeHangover;
				
				eng_setTimeIntoMove(currentPlayer, (int)mTimeIntoMove);
				int returnVal = eng_testTimerState();
				
				// 0: the game is still running
				if (returnVal == 0)
				{
					if (isAIMove() || isHintThinkingInProgress())
					{
						// After the thinking budget runs out, a running search is abandoned. The
						// force-stop flag is set even when no search is running.
						if (mTimeIntoMove >= mTargetThinkingTime)
						{
							if (m_aiThinking)
							{
								eng_generateAIMove_Abandon();
							}
							m_aiForceStop = true;
						}
					}
					
					boolean search1 = false;
					if (m_showThinking && isAPieceMove() && m_ProMode == 0 && m_AIStrength >= 2 && isAIMove() && m_aiForceStop == false &&
							m_aiThinking == true && isSinglePlayerGame())
					{
						search1 = true;
					}
					
					boolean search2 = false;
					if (isHintThinkingInProgress() && m_hintType == 2 && m_aiForceStop == false)
					{
						search2 = true;
					}
					
					// Hint type 1 shows progress even after a force stop, while the other searches
					// only show it until then.
					if (search1 || search2 || (isHintThinkingInProgress() && m_hintType == 1))
					{
						// The previous result is kept so the first non-null result can be
						// detected.
						int midMove[] = mMidThinkMove;
						mMidThinkMove = eng_getMoveData(-1);
					
						boolean showNewValue = false;
						boolean firstTime = false;
					
						// Redraws at most about once per second, except that the first result
						// appears at once.
						if (mlastMidThinkUpdateTime + 1000 < mTimeIntoMove && mMidThinkMove != null)
						{
							showNewValue = true;
						}
						
						if (midMove == null && mMidThinkMove != null)
						{
							firstTime = true;
						}
						
						if (showNewValue || firstTime)
						{
							mlastMidThinkUpdateTime = mTimeIntoMove;
							
							// A first entry of -1 means there is no candidate move to show yet.
							if (mMidThinkMove != null && mMidThinkMove[0] != -1)
							{
								if (mMidThinkMove_Prev != null)
								{
									// Clears the previously shown squares first. If one of them
									// was a last-move square, its last-move highlight is reloaded,
									// or it would be lost.
									loadBaseImage(mMidThinkMove_Prev[0], -1, Bitmap.Config.ARGB_8888);
									loadBaseImage(mMidThinkMove_Prev[1], -1, Bitmap.Config.ARGB_8888);
									
									if (mLastMoveSquare1 == mMidThinkMove_Prev[0] || mLastMoveSquare1 == mMidThinkMove_Prev[1])
									{
										if (m_3d)
										{
											loadBaseImage(mLastMoveSquare1, R.drawable.highlight_last_3d_01, Bitmap.Config.ARGB_8888);
										}
										else
										{
											loadBaseImage(mLastMoveSquare1, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
										}
									}
									
									if (mLastMoveSquare2 == mMidThinkMove_Prev[0] || mLastMoveSquare2 == mMidThinkMove_Prev[1])
									{
										if (m_3d)
										{
											loadBaseImage(mLastMoveSquare2, R.drawable.highlight_last_3d_01, Bitmap.Config.ARGB_8888);
										}
										else
										{
											loadBaseImage(mLastMoveSquare2, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
										}
									}
								}
								
								// Remembered so the next update can clear these squares.
								mMidThinkMove_Prev = mMidThinkMove;
							
								// Hint type 1 marks only the first square.
								if (isHintThinkingInProgress() && m_hintType == 1)
								{
									// Reset with -1 before loading the highlight, the same order
									// used when clearing squares above.
									loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_4444);
									
									if (m_3d)
									{
										loadBaseImage(mMidThinkMove[0], R.drawable.highlight_hint_3d_01, Bitmap.Config.ARGB_4444);
									}
									else
									{
										loadBaseImage(mMidThinkMove[0], R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
									}
								}
								else
								{
									loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_8888);
									loadBaseImage(mMidThinkMove[1], -1, Bitmap.Config.ARGB_8888);
								
									if (m_3d)
									{
										loadBaseImage(mMidThinkMove[0], R.drawable.highlight_thinking_3d_01, Bitmap.Config.ARGB_8888);
										loadBaseImage(mMidThinkMove[1], R.drawable.highlight_thinking_3d_01, Bitmap.Config.ARGB_8888);
									}
									else
									{
										loadBaseImage(mMidThinkMove[0], R.drawable.ai_thinking, Bitmap.Config.ARGB_8888);
										loadBaseImage(mMidThinkMove[1], R.drawable.ai_thinking, Bitmap.Config.ARGB_8888);
									}
								}
								

							}
						}
					}
					
		        	updateTimerText(false);
					// Only reposted while the game is still running.
					mTimerHandler.postDelayed(this, 200); 
				}
				else
				{
					// 6 and 7: timer states that end the game
					if (returnVal == 6 || returnVal == 7)
					{
						// Order matters. The search is stopped and the final time is drawn before
						// the timer stops. The result is stored before the board refresh and
						// before the activity gets message 101.
						if (m_aiThinking)
						{
							eng_generateAIMove_Abandon();
						}
						m_abandonSearch = true;
			        	updateTimerText(false);
			        	
			        	stopTimer();
			        	
			        	m_gameCompleted = returnVal;
			        	
			        	refreshBoardState(false);
			        	
			        	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(101), 200);
					}
				}
			}
	};
	
	boolean isMultiplayerViewOnlyMove = false; 
	
	/**
	 * Runs when the tutor's move animation finishes. It marks the hint square, starts an alpha
	 * pulse on it, and sets that square's rotation.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() 
	{
        public void onAnimationEnd(Animation animation) 
        {
        	// Cleared first, so the tutor is no longer marked as moving during the calls below.
        	m_tutorMoving = false;
        	
        	if (m_3d)
        	{
        		loadBaseImage(m_hintSquare1, R.drawable.highlight_hint_3d_01, Bitmap.Config.ARGB_4444);	
        	}
        	else
        	{
        		loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
        	}
    		
    		setBeingAnimated_SquareID(m_hintSquare1);
    		
    		setupAnimation_Alpha(255, 56, 1, 30, -1, 10, true);
    		
    		int currentPlayer = eng_getCurrentPlayer();
    		
    		int pieceID = eng_getPieceOnBoard(m_hintSquare1);
    		
    		// Reset first so an earlier rotation never carries over. Only two-player 2D games may
    		// change it below.
    		getSquare(m_hintSquare1).floaterRotation = 0;
    		
    		if (isTwoPlayerGame() && m_3d == false)
    		{
        		// Mode 3 turns the piece while player 1 is to move. Mode 2 turns only pieces with
        		// odd IDs.
        		if (currentPlayer == 1 && m_flippedPiecesMode == 3)
        		{
        			getSquare(m_hintSquare1).floaterRotation = 180;
        		}
        		else
        		{
        			if (pieceID % 2 == 1 && m_flippedPiecesMode == 2)
        			{
        				getSquare(m_hintSquare1).floaterRotation = 180;
        			}
        		}
    		}
    		
    		invalidateThisView();
    		
    		
    		// Message 110 is sent only when a handler has been attached.
    		if (mActivityHandler != null)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(110));
			}
        }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation)  { }
	};
	
	
	protected GridSquareBase mLargestSquare = null;
	
	protected Path m3d_Clipping = null;
	
	/**
	 * Starts at 0 until it is assigned.
	 */
	protected int mReflectiveBoard_bottom_Y = 0;
	
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1.0;
	
	/**
	 * Sixteen slots, the same size as the shadow table below.
	 */
	protected int mReflectionBitmaps[] = new int[16];
	
	protected int mShadowBitmaps[] = new int[16];
	
	protected double m3d_DefaultShadowShift_yChange = 0.0f;
	
	protected int m3d_PieceBitmapWidth = 0;
	
	protected int m3d_PieceBitmapHeight = 0;
	
	protected float m3d_AspectDiff = 0.0f;
	
	protected float m3d_AspectPerY = 0.0f;
	
	protected float m3d_SquareHeightBack = 0.0f;
	
	protected float m3d_SquareWidthBack = 0.0f;
	
	protected float m3d_SquareHeightFront = 0.0f;
	
	protected float m3d_YBack = 0.0f;
	
	protected float m3d_YFront = 0.0f;

}
