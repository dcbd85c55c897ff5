package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3 {
	
	public boolean m_hdBoards = false;
	public boolean m_3d = false;
	public int m_AIType = 0;
	public int m_AIStyle = 0;
	public int m_AIStrength = 0;
	public int m_ProMode = 0;
	
	public int m_GameID;
	public int m_StatsLogged = 0;
	
	public boolean m_moveNeedsConfirming = false;
	
    public int m_handicap = 0;
    
    private boolean m_showAids_1;
    private boolean m_showThreats;
    private boolean m_showUnsafeMoves;
    private boolean m_showAdvancedUnsafeMoves;
    private boolean m_dangerMultiplayer;
    private boolean m_flippedBoard;
    
    // player types per side: 0 = human, 1 = CPU
    public int m_playerType[] = new int[2];
    
    public int m_gameTimers[] = new int[2];
    public int m_moveTimers[] = new int[2];
	
	public int m_currentLegalMoveCount = 0;
	public int m_animateMoveInfo[];
	
	public boolean m_isMultiplayerMatch = false;
	public int mMultiplayerMatchOver = 0;
	
	public int m_gameTestGameState = 0;
	
	public int m_gameCompleted = 0;
	public int m_gameElapsedTimeHangover;
	
	public int m_hintSquare1;
	public int m_hintSquare2;
	
	private Handler mTimerHandler = new Handler();
	public long mStartTime = 0L;
	public long mTimeIntoMove = 0L;
	
	public boolean m_castlingMove = false;
	public boolean m_castlingMove_JumpMade = false;
	public boolean m_boardLocked = true;
	
	private LinearLayout m_info1 = null;
	private LinearLayout m_info2 = null;
	private TextView m_timerText1 = null;
	private TextView m_timerText2 = null;
	private ImageView m_thinkingAnim = null;
	private ImageView m_check1 = null;
	private ImageView m_check2 = null;
	private Button m_confirm1 = null;
	private Button m_confirm2 = null;
	private ImageView[] m_takenArray1 = null;
	private ImageView[] m_takenArray2 = null;
	
	public boolean m_aiThinking = false;
	public boolean m_abandonSearch = false;
	public boolean m_tutorMoving = false;
	
	protected GridSquareBase m3d_TargetSquare = null;
	
	private boolean m_confirmMoves;
	
	public void setTextView(TextView tc1) {
	}
	
	
	/**
	 * activeSides 1 makes side 0 the CPU and side 1 human, 0 the reverse, -1 both CPU, and any
	 * other value (3 included) both human. Only 3 also marks the match as multiplayer.
	 */
	public void setUpNewMatch (int activeSides, int AIstrength, int AIStyle, int AIType,
			int handicap, int whiteGameTime, int blackGameTime,
			int whiteMoveTime, int blackMoveTime, int gamePro, int gameID)
	{
		switch(activeSides)
		{
		case 1:
			m_playerType[0] = 1;
			m_playerType[1] = 0;
			break;
		case 0:
			m_playerType[0] = 0;
			m_playerType[1] = 1;
			break;
		case -1:
			m_playerType[0] = 1;
			m_playerType[1] = 1;
			break;
		default:
			m_playerType[0] = 0;
			m_playerType[1] = 0;
			break;
		}
		
		if(activeSides == 3)
		{
			m_isMultiplayerMatch = true;
		}
		else
		{
			m_isMultiplayerMatch = false;
		}
		
		mMultiplayerMatchOver = 0;
		
		m_gameCompleted = 0;
		
		m_AIStrength = AIstrength;
		m_AIStyle = AIStyle;
		m_AIType = AIType;
		
		// Any positive pro mode discards the handicap passed in, so a pro game always starts with
		// handicap 0.
		if(gamePro > 0)
		{
			m_handicap = 0;
		}
		else
		{
			m_handicap = handicap;
		}
		
		// game times are given in minutes, move times in seconds
		m_gameTimers[0] = whiteGameTime * 60 * 1000;
		// Timers are stored in milliseconds, e.g. 5 minutes gives 300000 and a 30 second move
		// limit gives 30000.
		m_gameTimers[1] = blackGameTime * 60 * 1000;
		m_moveTimers[0] = whiteMoveTime * 1000;
		m_moveTimers[1] = blackMoveTime * 1000;
		
		m_ProMode = gamePro;
		
		m_GameID = gameID;
		m_StatsLogged = 0;
		
		m_moveNeedsConfirming = false;
		
		// Called last, after every field of the match has been reset.
		setUpNewGame();
	}
	
	public void setupLegalSquaresAnim() {
	    
		clearAllDraggingAndAnimation();
		
		// The clear above always runs, so stale marks are removed even when nothing new is drawn.
		if (isHumanPieceMove() == false) return;
		if(mHighlightedID == -1) return;
		
		// Each m_animateMoveInfo entry holds the source square in [0] and the target in [1]. The
		// loop overwrites the field on every pass, so afterwards it holds the data of the last
		// generated move.
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		// loop over legal moves and find the ones with a source index == selected square
		
		int legalMovesChecked = 0;
		int unsafeMove = 0;
		if(m_currentLegalMoveCount > 0) {
			for(int i = 0; i < m_currentLegalMoveCount; i++) {
				
				m_animateMoveInfo = eng_getMoveData(i);
				
				if(m_animateMoveInfo[0] == mHighlightedID) {
					
					GridSquareBase square = getSquare(m_animateMoveInfo[1]);
					// When bit 0 of element 7 is clear, the unsafe image is used if dangerous
					// moves are shown.
					unsafeMove = m_animateMoveInfo[7] & 1;
					
					legalMovesChecked++;
					
					if(m_showAids_1){
						if(m_3d){
							{
								if(	m_ProMode != 1 && showDangerousMoves() && unsafeMove <= 0){
									// An empty target square (no floater) takes the small marker
									// as its floater; an occupied one keeps its piece and gets the
									// marker as an extra layer.
									if(square.floaterImageID==-1)
										loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_small_unsafe_smiley_3d_01, (short)-1, Bitmap.Config.ARGB_8888);
									else
										loadHighlightImage(m_animateMoveInfo[1], R.drawable.highlight_legal_unsafe_smiley_3d_01);	
								}else
								{
									if(square.floaterImageID==-1)
										loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_small_3d_01, (short)-1, Bitmap.Config.ARGB_8888);
									else
										loadHighlightImage(m_animateMoveInfo[1], R.drawable.highlight_legal_3d_01);
								}
							}
						}
						else
						if(	m_ProMode != 1 && showDangerousMoves() && unsafeMove <= 0)
						{
							if(square.floaterImageID==-1)
								loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move_unsafe_smiley, (short)-1, Bitmap.Config.ARGB_8888);
							else
								loadExtraImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move_unsafe_smiley, Bitmap.Config.ARGB_8888);	
						}
						else
						{
							if(square.floaterImageID==-1)
								loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move, (short)-1, Bitmap.Config.ARGB_8888);
							else
								loadExtraImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move, Bitmap.Config.ARGB_8888);
						}
					} else{
						
						// With aids off, only unsafe targets are marked and safe ones stay plain.
						if(m_3d){
							if(	m_ProMode != 1 && showDangerousMoves() && unsafeMove <= 0)
							{
								if(square.floaterImageID==-1)
									loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_small_unsafe_smiley_3d_01, (short)-1, Bitmap.Config.ARGB_8888);
								else
									loadHighlightImage(m_animateMoveInfo[1], R.drawable.highlight_legal_unsafe_smiley_3d_01);
							}
						}
						else
						if(	m_ProMode != 1 && showDangerousMoves() && unsafeMove <= 0)
						{
							if(square.floaterImageID==-1)
								loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move_unsafe_smiley, (short)-1, Bitmap.Config.ARGB_8888);
							else
								loadExtraImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move_unsafe_smiley, Bitmap.Config.ARGB_8888);
						}
					}
					
				}

			} // for num moves
			
		} // if num moves
		
		// highlight the squares linked to the selected piece by a pin or tie
		if(showDangerousMoves() && m_showAdvancedUnsafeMoves){
			
			// Squares use a 10-wide index, index = y * 10 + x, so the playable board runs from 21
			// (x 1, y 2) to 98 (x 8, y 9).
			for(int x = 1; x <= 8; x++){
				for(int y = 2; y <= 9; y++){
					int index = (y * 10) + x;
						
						boolean matchedAMove = eng_getIsSquareLinkedPinTie(mHighlightedID, index);
						
						if(matchedAMove){
							
							if(m_3d){
								loadHighlightImage(index, R.drawable.highlight_tied_piece_3d_01);
							}
							else
							loadHighlightImage(index, R.drawable.highlight_tied_piece);
							
							
						}

				}
			}
			
		}
		
		// Drawn after the pin and tie marks, so the selected square keeps its own highlight.
		if(m_3d)
			loadHighlightImage(mHighlightedID, R.drawable.highlight_selected_3d_01);
		else
		loadHighlightImage(mHighlightedID, R.drawable.highlight_sq_b);
		
		if(legalMovesChecked == 0){
			// no legal moves: mark the selected square with a cross
			if(m_3d)
				loadOverlay2Image(mHighlightedID, R.drawable.cross_3d, Bitmap.Config.ARGB_4444);
			else
				loadOverlay2Image(mHighlightedID, R.drawable.cross_2d, Bitmap.Config.ARGB_4444);	
		}
	}
	
	public void setupMoveAnim(boolean isHumanMove) {
		
		refreshBoardState(true);
		
		m_castlingMove = false;
		m_castlingMove_JumpMade = false;
		
		// These flags are cleared before the null check so a move that returns early never keeps
		// them from the previous move.
		m_moveNeedsConfirming = false;
		
		GridSquareBase square = getSquare(m_animateMoveInfo[0]);
		
		if(square==null)
			return;
		
		int animationSpeed = getPieceAnimationFrames(m_animateMoveInfo[0], m_animateMoveInfo[1]);
		
        m3d_TargetSquare = getSquare(m_animateMoveInfo[1]);
        
		setupAnimation_Auto(m_animateMoveInfo[0], m_animateMoveInfo[1], square.floaterRotation_Fixed, square.floaterRotation_Fixed, animationSpeed, 15);
		if(m_3d && square.floaterTypeID!=2 && square.floaterTypeID!=3)
			this.mActivityHandler.sendMessageDelayed(
			        mActivityHandler.obtainMessage(120), 300);
		else
			this.mActivityHandler.sendMessageDelayed(
				        mActivityHandler.obtainMessage(103), animationSpeed * 15 - 120);
		
		// Only human moves in pro mode 1 with confirmation enabled wait for confirmation.
		if(isHumanMove && 	m_ProMode==1 && m_confirmMoves)
			m_moveNeedsConfirming = true;
	
		// a king (piece 10 or 11) moving two squares sideways is castling
		if(eng_getPieceOnBoard(m_animateMoveInfo[0])==10 || eng_getPieceOnBoard(m_animateMoveInfo[0])==11)
			if(m_animateMoveInfo[0]==m_animateMoveInfo[1] + 2 || m_animateMoveInfo[0]==m_animateMoveInfo[1] - 2)
				m_castlingMove = true;
	}
	
	/**
	 * True only on a human turn in pro mode 0 outside multiplayer, with threats, unsafe moves and
	 * aids all enabled.
	 */
	public boolean showDangerousMoves() {
		return showThreatenedPieces() && m_showUnsafeMoves && m_showAids_1 && !m_isMultiplayerMatch;
	}
	
	public boolean showThreatenedPieces() {
		// Multiplayer matches use their own danger setting instead of the threat and pro mode
		// settings.
		return (m_showThreats && isHumanPieceMove() && m_ProMode == 0 && !m_isMultiplayerMatch)
				|| (m_dangerMultiplayer && isHumanPieceMove() && m_isMultiplayerMatch);
	}
	
	public void updateInGameIndicators(boolean refreshBottomIndicators) {
	}
	
	public void startTimer(long timeIntoMove) {
		// Once the game is over the clock is never restarted.
		if(isGameOver())
		{
			return;
		}
		
    	// uptimeMillis is not changed when the wall clock is set.
    	this.mStartTime = SystemClock.uptimeMillis();
    	mTimeIntoMove = timeIntoMove;
    	
    	if(mTimerHandler!=null && mUpdateTimeTask != null)
    	{	
	        // Removing first keeps at most one tick queued, however often this is called.
	        mTimerHandler.removeCallbacks(mUpdateTimeTask);
	        mTimerHandler.postDelayed(mUpdateTimeTask, 100);
    	}

        // start the thinking animation
    	if(m_thinkingAnim != null && isAIMove() && !isGameOver())
    	{
    		m_thinkingAnim.setVisibility(View.VISIBLE);
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();

			if(frameAnimation!=null)
			{
				// start() does nothing on a running animation, so stop() first makes it restart
				// from the first frame.
				frameAnimation.stop();
				frameAnimation.start();
			}
    	}
	}
	
	public void stopTimer() {
		if(mTimerHandler!=null && mUpdateTimeTask != null){
			mTimerHandler.removeCallbacks(mUpdateTimeTask);
		}
		
    	// stop the thinking animation
		if(m_thinkingAnim != null)
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();

			if(frameAnimation!=null)
			{
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE); // hides the sprite when not in use!
			}
		}
		clearTeacherAnim();
	}
	
	public void swapSides(boolean flippedBoard) {
		// Ignored unless viewAccessMode is 0.
		if(viewAccessMode != 0)
			return;
		
		// swap the player types and the per-side UI elements
		int tempType = m_playerType[0];
		m_playerType[0] = m_playerType[1];
		m_playerType[1] = tempType;
		
		ImageView[] tempTaken = m_takenArray1;
		m_takenArray1 = m_takenArray2;
		m_takenArray2 = tempTaken;
		
		LinearLayout tempInfo = m_info1;
		m_info1 = m_info2;
		m_info2 = tempInfo;
		
		Button tempConfirm = m_confirm1;
		m_confirm1 = m_confirm2;
		m_confirm2 = tempConfirm;
		
		TextView tempTimerText = m_timerText1;
		m_timerText1 = m_timerText2;
		m_timerText2 = tempTimerText;
		
		ImageView tempCheck = m_check1;
		m_check1 = m_check2;
		m_check2 = tempCheck;
		
		m_flippedBoard = flippedBoard;
		
		// The flipped board reuses the same square layout with the reversed ID table. 3D, HD and
		// small boards each have their own layout arrays.
		if(m_3d)
			defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
		else if(m_hdBoards)
			defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
		else
			defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
		
		m_gameCompleted = 0;
		mHighlightedID = -1;
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
		m_gameElapsedTimeHangover = 0;
		mTimeIntoMove = 0;
		
		// A running search is abandoned before the board state is rebuilt below.
		if(m_aiThinking)
			eng_generateAIMove_Abandon();
		
		m_tutorMoving = false;
		mPieceSelected = false;
		m_abandonSearch = true;
		
		stopTimer();
		resetDpadSelection();
		
		m_gameTestGameState = eng_testGameState();
		
		if(showThreatenedPieces())
			eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
		
		refreshGridPositions(mControlWidth, mControlHeight);
		
		// Both sides restart their move time from zero after the swap.
		eng_setTimeIntoMove(0, 0);
		eng_setTimeIntoMove(1, 0);
		
		updateTimerText(true);
		refreshBoardState(false);
	}
	
	public void unlockBoard() {
		m_boardLocked = false;
	}
	
	public boolean userDrawVsAI() {
		if(isSinglePlayerGame())
		{
			int gameOverState = getGameOverState();
			// Codes 10 to 15 all count as draws.
			if(gameOverState == 11 || gameOverState == 14 || gameOverState == 10 || gameOverState == 12
					|| gameOverState == 13 || gameOverState == 15)
				return true;
		}
		return false;
	}
	
	public boolean userLostVsAI() {
		if(isSinglePlayerGame())
		{
			int gameOverState = getGameOverState();
			// Codes 3, 7 and 8 go against side 0 and codes 2, 6 and 9 against side 1. The wins
			// below mirror the losses.
			if(m_playerType[0] == 0 && (gameOverState == 3 || gameOverState == 7 || gameOverState == 8))
				return true;
			if(m_playerType[1] == 0 && (gameOverState == 2 || gameOverState == 6 || gameOverState == 9))
				return true;
		}
		return false;
	}
	
	public boolean userWonVsAI() {
		if(isSinglePlayerGame())
		{
			int gameOverState = getGameOverState();
			if(m_playerType[1] == 0 && (gameOverState == 3 || gameOverState == 7 || gameOverState == 8))
				return true;
			if(m_playerType[0] == 0 && (gameOverState == 2 || gameOverState == 6 || gameOverState == 9))
				return true;
		}
		return false;
	}

	
	public ChessGridView(Context context) {
		super(context);
        }

	public ChessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	
	/**
	 * Big-endian split, e.g. 0x01020304 gives {1, 2, 3, 4} and -1 gives four bytes of 0xFF.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}
	
	/**
	 * Calling any native method before its library is loaded throws UnsatisfiedLinkError.
	 */
	public native int eng_getPieceOnBoard(int boardPosition);
	public native int[] eng_getMoveData(int moveNumber);
	public native byte [] eng_getCurrentMoveText();
	public native int eng_getNextPieceMoveInHistory(int currentMoveInHistory);
	public native int eng_getPreviousPieceMoveInHistory(int currentMoveInHistory);
	public native int eng_getCurrentMoveInHistory();
	public native void eng_rewindSingleMove();
	public native void eng_jumpToGivenMove(int moveNumber);
	public native int eng_generateLegalMoves();
	public native boolean eng_playUserMove(int moveData[]);
	public native int [] eng_getIsMoveLegalModifiedMove();
	public native boolean eng_isMoveLegal(int moveData[]);
	public native void eng_playAIMove();
	public native byte [] eng_getOpening();
	public native boolean eng_getInCheck();
	public native int eng_getCurrentPlayer();
	public native int eng_exportPGN(byte white[], byte black[], byte movelist[], byte silent_evaluations[], byte outputPGNstring[], byte evaluatedPGNstring[], byte player[]);
	public native int eng_getPiecesCaptured(int player);
	public native int eng_getTotalMovesInHistory();
	public native boolean eng_initNewGame(int gameType, int playerTypeWhite, int AIStrengthWhite, int AIStrengthBlack, int gameMode, int AIStyle, byte[] FEN);
	public native int  eng_testTimerState();
	public native int  eng_testGameState();
	public native int eng_getGameStage();
	public native int eng_getELO(double startELO[], int gameWonLoss[], double highELO[], int maxGamesPlayed[]);
	public native boolean eng_generateAIMove_Start(int AIStrength, int AIStyle_ID, int timeSoFar, int tutorMode, int tutorialLevel);
	public native boolean eng_generateAIMove_Continue();
	public native boolean eng_generateAIMove_Abandon();
	public native int eng_processThreatenedPieces(boolean getNestedProtectors);
	public native int eng_getThreatenedPiece(int boardIndex);
	public native int eng_getCharacterCount();
	public native int [] eng_getMoveFromHistory(int moveNumber);
	public native int eng_setTimeIntoMove(int player, int timeIntoMove);
	public native int eng_getTimeRemaining(int player);
	public native int eng_getTimerMode(int player);
	public native boolean eng_getIsSquareLinkedPinTie(int boardIndex, int targetIndex);
	public native void eng_setEvaluationFromMoveScore(int moveNumber, int score);
	public native int eng_isCpuHappy(int player);
	public native int eng_numDrawResignOffers();
	
	@Override
	public boolean getIgnoreSelectedPieceForHighlights() {
		return true;
	}
	@Override
	public boolean getRenderHighlights() {
		return true;
	}
	@Override
	public boolean getRenderHighlightsAlways() {
		return true;
	}
	@Override
	public boolean getRenderHighlightsOnAnim() {
		return true;
	}
	@Override
	public boolean inputNotAllowInEndGame() {
		return false;
	}
	@Override
	public boolean gameSpecificIsLegalDragTarget(int donorSquareID) {
		return false;
	}
	@Override
	public int gameSpecificFinishDrag(short x, short y) {
		return 0;
	}
	@Override
	public int gameSpecificDragFunction(short x, short y) {
		return 1;
	}
	@Override
	public int getMaxBitmaps() {
		return 100;
	}
	
}
