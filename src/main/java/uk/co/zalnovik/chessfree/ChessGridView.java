/*
 * Renders a chess board as an Android view, either flat 2D or perspective 3D, and connects it to a
 * native chess engine reached through the eng_ methods. Touch and D-pad input select a source
 * square and then a destination; the chosen move is copied into m_animateMoveInfo, animated by
 * setupMoveAnim and animationUpdate, and handed to the engine in gameSpecificMakeMove, after which
 * refreshBoardState rebuilds every square image and side panel from engine state. Computer and
 * hint moves come from findAIMove, which searches on a worker thread that shares the m_aiThinking,
 * m_aiForceStop and m_abandonSearch flags with the UI thread and reports back through
 * mActivityHandler. A 200 ms timer task updates the clocks, enforces thinking deadlines and shows
 * the move a search is currently weighing. initView must run first, because it loads the native
 * library, lays out the grid and starts a default match; SaveCurrentGame and RestoreSavedGame
 * convert the game to and from a versioned byte stream.
 */
package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Board view for the chess game. It holds the message codes, result codes, piece codes and
 * drawable tables that the rest of the game reads by value, so renumbering any of them changes
 * behaviour everywhere they are used.
 * <p>
 * Game specific grid view implementation
 * <p>
 * Chess board view that keeps the game state flags, draws the board in 2D or 3D, and handles D-pad
 * selection of moves.
 * <p>
 * Board view that rebuilds every square image, side panel and in-game button from the engine state
 * whenever refreshBoardState is called, drawing either the flat board or the 3D board.
 */
public class ChessGridView extends GridBaseView3 {
	
	/**
	 * Codes posted to mActivityHandler with obtainMessage. Plain codes 0 to 3 are also posted and
	 * are removed by cleanUpGridBaseView, so no value here may collide with them.
	 */
	public static final int MESSAGE_CHESS_GAME_OVER = 101;
	public static final int MESSAGE_CHESS_MATCH_OVER = 102;
	/**
	 * Posted animFrames * 15 - 120 ms after a move animation is set up. For a 2D move of 40 frames
	 * that is 480 ms.
	 */
	public static final int MESSAGE_CHESS_PIECE_SFX = 103;
	public static final int MESSAGE_CHESS_READY_FOR_ACTION = 104;	// game fully sensitized and ready for user input
	public static final int MESSAGE_CHESS_AI_MOVE_FOUND = 105; // move selected by AI
	public static final int MESSAGE_CHESS_REQUEST_PROMOTION = 106;	// asks for a promotion
	public static final int MESSAGE_CHESS_MATE_SFX = 107;	// during the mate sfx animation
	public static final int MESSAGE_CHESS_ENPASSANT = 108;	// SFX for en-passant
	public static final int MESSAGE_CHESS_CASTLING = 109;	// SFX for castling
	public static final int MESSAGE_CHESS_REFRESH_ACTION_BAR = 110;
	public static final int MESSAGE_CHESS_FINISH_GAME = 111;	// animation done, and it's time to end the game
	public static final int MESSAGE_CHESS_CPU_ACCEPTS = 112;	// CPU accepts an offer
	public static final int MESSAGE_CHESS_CPU_REJECTS = 113;	// CPU rejects an offer
	public static final int MESSAGE_CHESS_CPU_OFFERS_DRAW = 114;	// CPU offers a draw
	public static final int MESSAGE_CHESS_CPU_OFFERS_RESIGN = 115;	// CPU offers resign
	public static final int MESSAGE_CHESS_MOVE_PLAYED = 116;	// Move has been played
	public static final int MESSAGE_CHESS_MOVE_VIEWED = 117;	// Move has been viewed
	// For sounds
	public static final int MESSAGE_CHESS_PIECE_SFX_SLIDE = 120;
	public static final int MESSAGE_CHESS_ILLEGAL_MOVE = 121;
	
	/**
	 * The same 120 ms lead is written as a literal in setupMoveAnim and
	 * gameSpecificGetNextAnimation, so changing this constant alone does not move the sound.
	 */
	public static final int PIECE_SOUND_LAG=120; // delay before the piece sound starts after piece movement starts
	
	/**
	 * Written as the first byte of every save. RestoreSavedGame refuses any higher version and
	 * uses lower numbers to pick older layouts: below 3 there is no AI type word, below 4 no pro,
	 * game id or stats words, below 5 move records are 10 bytes, and 5 lacks the reserved words
	 * and the match-over word.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 6;
	/**
	 * In a demo (both sides CPU), isGameOver returns true once the history holds 60 moves, and
	 * gameSpecificMakeMove posts GAME_OVER 50 ms after the move that reaches that count.
	 */
	public static final int MAX_DEMO_MOVES = 60;    // we can only store this many demopos in an array
	
	// game states
	public static final int EGameContinues = 0;
	/**
	 * Values come from eng_testGameState and eng_testTimerState and are stored in
	 * m_gameTestGameState and m_gameCompleted. isGameOver treats any nonzero value in either field
	 * as a finished game, so EGameContinues must stay 0.
	 */
	public static final int EGameInvalid = 1;
	public static final int EGameWhiteWin = 2;
	public static final int EGameBlackWin = 3;
	/**
	 * These share their values with EGameWhiteWin and EGameBlackWin, so a switch cannot list both
	 * names; getWinner uses the white and black names.
	 */
	public static final int EGameHomeWin = 2;
	public static final int EGameOppWin = 3;
	/**
	 * mUpdateTimeTask ends the game when the timer state returns either of these values, and
	 * updateTimerText then pins the loser's clock at 0:00.
	 */
	public static final int EGameWhiteWinOnTime = 6;
	public static final int EGameBlackWinOnTime = 7;
	public static final int EGameWhiteResigned = 8;
	public static final int EGameBlackResigned = 9;
	public static final int EGameDrawNoEnoughPieces= 10;
	public static final int EGameDraw50Move= 11;
	public static final int EGameDrawRepeat = 12;
	public static final int EGameStaleMateDraw = 13;
	public static final int EGameDrawAgreed = 14;
	public static final int EGameDraw=15;
	/**
	 * Multiplayer outcomes arrive through setMultiplayerMatchOverState, and getGameOverState
	 * returns them before any engine state.
	 */
	public static final int EGameHomeWin_Cancelled_Multiplayer = 16;
	public static final int EGameOppWin_Cancelled_Multiplayer = 17;
	public static final int EGame_Cancelled_Multiplayer = 18;
	public static final int EGameExpired_Multiplayer = 19;
	public static final int EGame_InviteDeclined_Multiplayer = 20;
	public static final int EGame_InviteExpired_Multiplayer = 21;
	
	/**
	 * Stage codes returned by eng_getGameStage. When the side to move faces EPC_DrawOffer or
	 * EPC_ResignOffer, touch and key input post CPU_OFFERS_DRAW or CPU_OFFERS_RESIGN instead of
	 * selecting squares. isAPieceMove is true only at EPC_GameContinues.
	 */
	public static final int EPC_IllegalStage = 0;
	public static final int EPC_GameContinues = 1;
	public static final int EPC_DrawOffer = 2;
	public static final int EPC_ResignOffer = 3;
	public static final int EPC_GameOver = 4;
	
	/**
	 * A piece code is its type plus its colour, so codes 0 to 11 run white pawn, black pawn, white
	 * knight and so on, and pieceCode % 2 equals the owner's index from eng_getCurrentPlayer. For
	 * example, KBishop + KBlack = 5. Every twelve-entry image table in this class follows this
	 * order.
	 */
	public static final int KWhite = 0;
	public static final int KBlack = 1;
	public static final int KPawn = 0;
	public static final int KKnight = 2;
	public static final int KBishop = 4;
	public static final int KRook = 6;
	public static final int KQueen = 8;
	public static final int KKing = 10;
	public static final int KNullPiece=12; // No piece
	/**
	 * eng_getPieceOnBoard returns this value for an empty square. refreshBoardState loads no piece
	 * image for it and the input handlers refuse to select it. It lies outside the 0..11 range of
	 * the image tables.
	 */
	public static final int KEmpty=16; // no piece here for display purposes only
	public static final int KEdge=32; // an edge
	/**
	 * Play-layout entry 2 carries it (playUserResignMove, loadMultiplayerMatchFromString); that is
	 * entry 3 of a history record, where getLastMoveWasResign and refreshBoardState look for it.
	 */
	public static final int KResign=34; // game ended by resignation
	public static final int KTimeOut=35; // game ended by timeout
	public static final int KIllegalPc=99; // illegal piece
	
	/**
	 * Values of m_animateMoveType. With ANIMATION_TYPE_HINT, gameSpecificMakeMove never plays the
	 * animated move, and gameSpecificGetNextAnimation adds one still pause before the animation
	 * ends.
	 */
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_HINT = 1; // when hint animation take place
	
	
	// For levels menu
	public static final int MAX_BOARD_SQUARES=64;
	/**
	 * getAIStyle and getAIType return these for level -1, and isCurrentPracticeLevel compares them
	 * together with strength 1.
	 */
	public static final int practiceStyle = 0x3b00000; // bit flags
	public static final int practiceType=0x00001100; // bit flags - matches array item types in levels_typeArray
	public static final int practiceLevel=1; // difficulty level indexing levels_difficultyArray
	// array of possible values of difficulty
	/**
	 * Parallel arrays indexed by CPU level, 0 to 11. The tutor arrays hold 8 entries, indexed by
	 * levels_autoTutorLevelIndex or by tutor level minus one.
	 * These three arrays are parallel and index by level 0..11. Level -1 is handled separately by
	 * the getters below.
	 */
	public static final int[] levels_difficultyArray={1,   1,    2,    3,    2,     6,     10,     15,    15, 17, 23, 30};
	// array of possible values of type - same type can appear multiple times!
	public static final int[] levels_typeArray=    {0x2100,0x2100,0x2100,0x2100,0x2100,0x2100,  0x100,0x100,0x101,    0x1fe00b,0x1fe00b,0x1fe00b};
	// array of possible values of style
	public static final int[] levels_styleArray=   {0x3b00000,0x2600000,0x2200000,0x2200000,   0x201880, 0x201820, 0x101800,0x101800,  0x1800, 0x1800, 0x1800, 0x1800 }; // levels_styleArray
	// Difficulty to search to for each fixed tutor level
	public static final int[] levels_fixedTutorLevel=  {   7,     9,   10,     12,    14,    16,   18,   21 };
	// AI to use for each fixed tutor level
	public static final int[] levels_fixedTutorAI=     {0x0001, 0x0001,0x0001,0x1fe00b,0x1fe00b,0x1fe00b, 0x1fe00b, 0x1fe00b };
	// Auto tutor level index for each level
	public static final int[] levels_autoTutorLevelIndex=  {1,       2,   2,      2,    3,     3,     3,     4,    4, 5, 6, 6 };
	
	/**
	 * isSinglePlayerGame and isTwoPlayerGame add the two m_playerType entries and test for 1 and
	 * 0, so these values must stay 0 and 1. RestoreSavedGame also rejects any saved type outside
	 * that range.
	 */
	public static final int PLAYER_HUMAN		= 0;
	public static final int PLAYER_CPU	= 1;
	
	
	/**
	 * String resource ids for multiplayer messages, eight entries indexed 0 to 7.
	 */
	public static final int[] multiplayerMessages =
		new int[] {R.string.multiplayer_message_00,
			R.string.multiplayer_message_01,
			R.string.multiplayer_message_02,
			R.string.multiplayer_message_03,
			R.string.multiplayer_message_04,
			R.string.multiplayer_message_05,
			R.string.multiplayer_message_06,
			R.string.multiplayer_message_07
	};	
	
	/**
	 * refreshBoardState picks a rank label with coords_Number[h-2] for board rows h 2..9 and a
	 * file label with coords_Letter[8-v] for columns v 1..8, so both tables need eight entries in
	 * this order. For example, on an unflipped board the label-column square of row 2 takes
	 * coords_Number[0].
	 */
	public static final int[] coords_Number		=new int[] {	R.drawable.coords_1, R.drawable.coords_2, R.drawable.coords_3,
		R.drawable.coords_4, R.drawable.coords_5, R.drawable.coords_6,R.drawable.coords_7, R.drawable.coords_8};
	public static final int[] coords_Letter			=new int[] {	R.drawable.coords_a, R.drawable.coords_b, R.drawable.coords_c,
		R.drawable.coords_d, R.drawable.coords_e, R.drawable.coords_f,R.drawable.coords_g, R.drawable.coords_h};
	
	/**
	 * 2D piece set 0 in pieceArray, indexed by piece code.
	 */
	public static final int[] pieceImages_orig = new int[] {
		R.drawable.wp, R.drawable.bp,
		R.drawable.wn, R.drawable.bn,
		R.drawable.wb, R.drawable.bb,
		R.drawable.wr, R.drawable.br,
		R.drawable.wq, R.drawable.bq,
		R.drawable.wk, R.drawable.bk};
	
	/**
	 * 2D set 1 in pieceArray, in the same piece-code order.
	 */
	public static final int[] pieceImages_alt = new int[] {
		R.drawable.wp_alt, R.drawable.bp_alt,
		R.drawable.wn_alt, R.drawable.bn_alt,
		R.drawable.wb_alt, R.drawable.bb_alt,
		R.drawable.wr_alt, R.drawable.br_alt,
		R.drawable.wq_alt, R.drawable.bq_alt,
		R.drawable.wk_alt, R.drawable.bk_alt};
	
	/**
	 * 2D set 2 in pieceArray.
	 */
	public static final int[] pieceImages_alt2 = new int[] {
		R.drawable.wp3, R.drawable.bp3,
		R.drawable.wn3, R.drawable.bn3,
		R.drawable.wb3, R.drawable.bb3,
		R.drawable.wr3, R.drawable.br3,
		R.drawable.wq3, R.drawable.bq3,
		R.drawable.wk3, R.drawable.bk3};
	
	/**
	 * 2D set 3 in pieceArray.
	 */
	public static final int[] pieceImages_alt3 = new int[] {
		R.drawable.wp_04, R.drawable.bp_04,
		R.drawable.wn_04, R.drawable.bn_04,
		R.drawable.wb_04, R.drawable.bb_04,
		R.drawable.wr_04, R.drawable.br_04,
		R.drawable.wq_04, R.drawable.bq_04,
		R.drawable.wk_04, R.drawable.bk_04};
	
	/**
	 * 2D set 4 in pieceArray.
	 */
	public static final int[] pieceImages_xmas = new int[] {
		R.drawable.wp_05, R.drawable.bp_05,
		R.drawable.wn_05, R.drawable.bn_05,
		R.drawable.wb_05, R.drawable.bb_05,
		R.drawable.wr_05, R.drawable.br_05,
		R.drawable.wq_05, R.drawable.bq_05,
		R.drawable.wk_05, R.drawable.bk_05};
	
	/**
	 * 2D set 5 in pieceArray.
	 */
	public static final int[] pieceImages_alt4 = new int[] {
		R.drawable.wp_06, R.drawable.bp_06,
		R.drawable.wn_06, R.drawable.bn_06,
		R.drawable.wb_06, R.drawable.bb_06,
		R.drawable.wr_06, R.drawable.br_06,
		R.drawable.wq_06, R.drawable.bq_06,
		R.drawable.wk_06, R.drawable.bk_06};
	
	/**
	 * 2D set 6 in pieceArray.
	 */
	public static final int[] pieceImages_alt5 = new int[] {
		R.drawable.wp_07, R.drawable.bp_07,
		R.drawable.wn_07, R.drawable.bn_07,
		R.drawable.wb_07, R.drawable.bb_07,
		R.drawable.wr_07, R.drawable.br_07,
		R.drawable.wq_07, R.drawable.bq_07,
		R.drawable.wk_07, R.drawable.bk_07};
	
	
	/**
	 * This table and boardReflectionBlurred both have 4 entries and are read in parallel: one
	 * intensity and one blur flag per board.
	 * Reflection alpha for each board type, indexed by m_boardType, so m_boardType must stay
	 * within 0..3.
	 */
	public static final int boardReflectionIntensities[] = { 60, 80, 40, 80 }; // board reflection intensities
	/**
	 * Chooses between the plain and blurred reflection tables of the current 3D piece set in
	 * refreshBoardState.
	 */
	public static final boolean boardReflectionBlurred[] = { true, false, true, false };
	
	// 3D piece images
	public final static int[] pieceImages_3d_01= new int[] {
		R.drawable.wp_3d_01, R.drawable.bp_3d_01,
		R.drawable.wn_3d_01, R.drawable.bn_3d_01,
		R.drawable.wb_3d_01, R.drawable.bb_3d_01,
		R.drawable.wr_3d_01, R.drawable.br_3d_01,
		R.drawable.wq_3d_01, R.drawable.bq_3d_01,
		R.drawable.wk_3d_01, R.drawable.bk_3d_01};
	
	/**
	 * Reflections are drawn upside down through get3DPieceMatrixReflection at the alpha from
	 * boardReflectionIntensities. For moving pieces they are also clipped to m3d_Clipping.
	 */
	public final static int[] pieceImages_3d_01_reflect = new int[] {
		R.drawable.wp_3d_01_reflect, R.drawable.bp_3d_01_reflect,
		R.drawable.wn_3d_01_reflect, R.drawable.bn_3d_01_reflect,
		R.drawable.wb_3d_01_reflect, R.drawable.bb_3d_01_reflect,
		R.drawable.wr_3d_01_reflect, R.drawable.br_3d_01_reflect,
		R.drawable.wq_3d_01_reflect, R.drawable.bq_3d_01_reflect,
		R.drawable.wk_3d_01_reflect, R.drawable.bk_3d_01_reflect};
	
	/**
	 * Used instead of the plain reflections on boards whose boardReflectionBlurred entry is true.
	 */
	public final static int[] pieceImages_3d_01_reflect_blurred = new int[] {
		R.drawable.wp_3d_01_reflect_blurred, R.drawable.bp_3d_01_reflect_blurred,
		R.drawable.wn_3d_01_reflect_blurred, R.drawable.bn_3d_01_reflect_blurred,
		R.drawable.wb_3d_01_reflect_blurred, R.drawable.bb_3d_01_reflect_blurred,
		R.drawable.wr_3d_01_reflect_blurred, R.drawable.br_3d_01_reflect_blurred,
		R.drawable.wq_3d_01_reflect_blurred, R.drawable.bq_3d_01_reflect_blurred,
		R.drawable.wk_3d_01_reflect_blurred, R.drawable.bk_3d_01_reflect_blurred};
	
	/**
	 * Shadow tables repeat one image per piece type for both colours. refreshBoardState stores
	 * their bitmap indexes in mShadowBitmaps by piece code.
	 */
	public final static int[] pieceImages_3d_01_shadow = new int[] {
		R.drawable.p_3d_01_shadow, R.drawable.p_3d_01_shadow,
		R.drawable.n_3d_01_shadow, R.drawable.n_3d_01_shadow,
		R.drawable.b_3d_01_shadow, R.drawable.b_3d_01_shadow,
		R.drawable.r_3d_01_shadow, R.drawable.r_3d_01_shadow,
		R.drawable.q_3d_01_shadow, R.drawable.q_3d_01_shadow,
		R.drawable.k_3d_01_shadow, R.drawable.k_3d_01_shadow};
	
	
	/**
	 * 3D set for m_pieceType 1.
	 */
	public final static int[] pieceImages_3d_02= new int[] {
		R.drawable.wp_3d_02, R.drawable.bp_3d_02,
		R.drawable.wn_3d_02, R.drawable.bn_3d_02,
		R.drawable.wb_3d_02, R.drawable.bb_3d_02,
		R.drawable.wr_3d_02, R.drawable.br_3d_02,
		R.drawable.wq_3d_02, R.drawable.bq_3d_02,
		R.drawable.wk_3d_02, R.drawable.bk_3d_02};
	
	public final static int[] pieceImages_3d_02_reflect = new int[] {
		R.drawable.wp_3d_02_reflect, R.drawable.bp_3d_02_reflect,
		R.drawable.wn_3d_02_reflect, R.drawable.bn_3d_02_reflect,
		R.drawable.wb_3d_02_reflect, R.drawable.bb_3d_02_reflect,
		R.drawable.wr_3d_02_reflect, R.drawable.br_3d_02_reflect,
		R.drawable.wq_3d_02_reflect, R.drawable.bq_3d_02_reflect,
		R.drawable.wk_3d_02_reflect, R.drawable.bk_3d_02_reflect};
	
	public final static int[] pieceImages_3d_02_reflect_blurred = new int[] {
		R.drawable.wp_3d_02_reflect_blurred, R.drawable.bp_3d_02_reflect_blurred,
		R.drawable.wn_3d_02_reflect_blurred, R.drawable.bn_3d_02_reflect_blurred,
		R.drawable.wb_3d_02_reflect_blurred, R.drawable.bb_3d_02_reflect_blurred,
		R.drawable.wr_3d_02_reflect_blurred, R.drawable.br_3d_02_reflect_blurred,
		R.drawable.wq_3d_02_reflect_blurred, R.drawable.bq_3d_02_reflect_blurred,
		R.drawable.wk_3d_02_reflect_blurred, R.drawable.bk_3d_02_reflect_blurred};
	
	/**
	 * Set 1 reuses the set 0 shadow images.
	 */
	public final static int[] pieceImages_3d_02_shadow = new int[] {
		R.drawable.p_3d_01_shadow, R.drawable.p_3d_01_shadow,
		R.drawable.n_3d_01_shadow, R.drawable.n_3d_01_shadow,
		R.drawable.b_3d_01_shadow, R.drawable.b_3d_01_shadow,
		R.drawable.r_3d_01_shadow, R.drawable.r_3d_01_shadow,
		R.drawable.q_3d_01_shadow, R.drawable.q_3d_01_shadow,
		R.drawable.k_3d_01_shadow, R.drawable.k_3d_01_shadow};
	
	
	
	// 3D piece images
	public final static int[] pieceImages_3d_03= new int[] {
		R.drawable.wp_3d_03, R.drawable.bp_3d_03,
		R.drawable.wn_3d_03, R.drawable.bn_3d_03,
		R.drawable.wb_3d_03, R.drawable.bb_3d_03,
		R.drawable.wr_3d_03, R.drawable.br_3d_03,
		R.drawable.wq_3d_03, R.drawable.bq_3d_03,
		R.drawable.wk_3d_03, R.drawable.bk_3d_03};
	
	public final static int[] pieceImages_3d_03_reflect = new int[] {
		R.drawable.wp_3d_03_reflect, R.drawable.bp_3d_03_reflect,
		R.drawable.wn_3d_03_reflect, R.drawable.bn_3d_03_reflect,
		R.drawable.wb_3d_03_reflect, R.drawable.bb_3d_03_reflect,
		R.drawable.wr_3d_03_reflect, R.drawable.br_3d_03_reflect,
		R.drawable.wq_3d_03_reflect, R.drawable.bq_3d_03_reflect,
		R.drawable.wk_3d_03_reflect, R.drawable.bk_3d_03_reflect};
	
	public final static int[] pieceImages_3d_03_reflect_blurred = new int[] {
		R.drawable.wp_3d_03_reflect_blurred, R.drawable.bp_3d_03_reflect_blurred,
		R.drawable.wn_3d_03_reflect_blurred, R.drawable.bn_3d_03_reflect_blurred,
		R.drawable.wb_3d_03_reflect_blurred, R.drawable.bb_3d_03_reflect_blurred,
		R.drawable.wr_3d_03_reflect_blurred, R.drawable.br_3d_03_reflect_blurred,
		R.drawable.wq_3d_03_reflect_blurred, R.drawable.bq_3d_03_reflect_blurred,
		R.drawable.wk_3d_03_reflect_blurred, R.drawable.bk_3d_03_reflect_blurred};
	
	/**
	 * Set 2 shadows, also used by set 6.
	 */
	public final static int[] pieceImages_3d_03_shadow = new int[] {
		R.drawable.p_3d_03_shadow, R.drawable.p_3d_03_shadow,
		R.drawable.n_3d_03_shadow, R.drawable.n_3d_03_shadow,
		R.drawable.b_3d_03_shadow, R.drawable.b_3d_03_shadow,
		R.drawable.r_3d_03_shadow, R.drawable.r_3d_03_shadow,
		R.drawable.q_3d_03_shadow, R.drawable.q_3d_03_shadow,
		R.drawable.k_3d_03_shadow, R.drawable.k_3d_03_shadow};
	
	
	// 3D piece images
	public final static int[] pieceImages_3d_04= new int[] {
		R.drawable.wp_3d_04, R.drawable.bp_3d_04,
		R.drawable.wn_3d_04, R.drawable.bn_3d_04,
		R.drawable.wb_3d_04, R.drawable.bb_3d_04,
		R.drawable.wr_3d_04, R.drawable.br_3d_04,
		R.drawable.wq_3d_04, R.drawable.bq_3d_04,
		R.drawable.wk_3d_04, R.drawable.bk_3d_04};
	
	public final static int[] pieceImages_3d_04_reflect = new int[] {
		R.drawable.wp_3d_04_reflect, R.drawable.bp_3d_04_reflect,
		R.drawable.wn_3d_04_reflect, R.drawable.bn_3d_04_reflect,
		R.drawable.wb_3d_04_reflect, R.drawable.bb_3d_04_reflect,
		R.drawable.wr_3d_04_reflect, R.drawable.br_3d_04_reflect,
		R.drawable.wq_3d_04_reflect, R.drawable.bq_3d_04_reflect,
		R.drawable.wk_3d_04_reflect, R.drawable.bk_3d_04_reflect};
	
	public final static int[] pieceImages_3d_04_reflect_blurred = new int[] {
		R.drawable.wp_3d_04_reflect_blurred, R.drawable.bp_3d_04_reflect_blurred,
		R.drawable.wn_3d_04_reflect_blurred, R.drawable.bn_3d_04_reflect_blurred,
		R.drawable.wb_3d_04_reflect_blurred, R.drawable.bb_3d_04_reflect_blurred,
		R.drawable.wr_3d_04_reflect_blurred, R.drawable.br_3d_04_reflect_blurred,
		R.drawable.wq_3d_04_reflect_blurred, R.drawable.bq_3d_04_reflect_blurred,
		R.drawable.wk_3d_04_reflect_blurred, R.drawable.bk_3d_04_reflect_blurred};
	
	/**
	 * Set 3 shadows, also used by set 5.
	 */
	public final static int[] pieceImages_3d_04_shadow = new int[] {
		R.drawable.p_3d_04_shadow, R.drawable.p_3d_04_shadow,
		R.drawable.n_3d_04_shadow, R.drawable.n_3d_04_shadow,
		R.drawable.b_3d_04_shadow, R.drawable.b_3d_04_shadow,
		R.drawable.r_3d_04_shadow, R.drawable.r_3d_04_shadow,
		R.drawable.q_3d_04_shadow, R.drawable.q_3d_04_shadow,
		R.drawable.k_3d_04_shadow, R.drawable.k_3d_04_shadow};
	
	
	
	// 3D piece images
	public final static int[] pieceImages_3d_05= new int[] {
		R.drawable.wp_3d_05, R.drawable.bp_3d_05,
		R.drawable.wn_3d_05, R.drawable.bn_3d_05,
		R.drawable.wb_3d_05, R.drawable.bb_3d_05,
		R.drawable.wr_3d_05, R.drawable.br_3d_05,
		R.drawable.wq_3d_05, R.drawable.bq_3d_05,
		R.drawable.wk_3d_05, R.drawable.bk_3d_05};
	
	public final static int[] pieceImages_3d_05_reflect = new int[] {
		R.drawable.wp_3d_05_reflect, R.drawable.bp_3d_05_reflect,
		R.drawable.wn_3d_05_reflect, R.drawable.bn_3d_05_reflect,
		R.drawable.wb_3d_05_reflect, R.drawable.bb_3d_05_reflect,
		R.drawable.wr_3d_05_reflect, R.drawable.br_3d_05_reflect,
		R.drawable.wq_3d_05_reflect, R.drawable.bq_3d_05_reflect,
		R.drawable.wk_3d_05_reflect, R.drawable.bk_3d_05_reflect};
	
	public final static int[] pieceImages_3d_05_reflect_blurred = new int[] {
		R.drawable.wp_3d_05_reflect_blurred, R.drawable.bp_3d_05_reflect_blurred,
		R.drawable.wn_3d_05_reflect_blurred, R.drawable.bn_3d_05_reflect_blurred,
		R.drawable.wb_3d_05_reflect_blurred, R.drawable.bb_3d_05_reflect_blurred,
		R.drawable.wr_3d_05_reflect_blurred, R.drawable.br_3d_05_reflect_blurred,
		R.drawable.wq_3d_05_reflect_blurred, R.drawable.bq_3d_05_reflect_blurred,
		R.drawable.wk_3d_05_reflect_blurred, R.drawable.bk_3d_05_reflect_blurred};
	
	/**
	 * Set 4 reuses the set 0 shadow images.
	 */
	public final static int[] pieceImages_3d_05_shadow = new int[] {
		R.drawable.p_3d_01_shadow, R.drawable.p_3d_01_shadow,
		R.drawable.n_3d_01_shadow, R.drawable.n_3d_01_shadow,
		R.drawable.b_3d_01_shadow, R.drawable.b_3d_01_shadow,
		R.drawable.r_3d_01_shadow, R.drawable.r_3d_01_shadow,
		R.drawable.q_3d_01_shadow, R.drawable.q_3d_01_shadow,
		R.drawable.k_3d_01_shadow, R.drawable.k_3d_01_shadow};
	
	
	/**
	 * A 3D move gets 40 frames plus 5 per square of straight-line distance.
	 * getPieceAnimationFrames writes those numbers as literals rather than reading these two
	 * constants.
	 */
	public static final int PIECE_ANIMATION_FRAMES_PER_DIST_3D = 5;	// 3D animation frames per unit of distance
	public static final int PIECE_ANIMATION_FRAMES_BASE_3D = 40; // base 3D animation frames
	
	/**
	 * 3D set for m_pieceType 5.
	 */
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
	 * Set 5 reuses the set 3 shadow images.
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
	
	/**
	 * Used for m_pieceType 6 and for any value not matched earlier in getPieceImages and
	 * refreshBoardState.
	 */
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
	 * Set 6 reuses the set 2 shadow images.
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
	// Relative widths of the 3D piece images, used to keep neighbouring pieces from overlapping.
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
	 * In 2D, getPieceImages indexes this table directly by m_pieceType, so m_pieceType must be
	 * 0..6 there; in 3D any unmatched value falls back to set 6.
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
	
	/**
	 * Clock labels for player 0 and player 1. swapSides exchanges these references along with the
	 * other per-side views.
	 */
	private TextView m_timerText1;
	private TextView m_timerText2;
	/**
	 * Shows the opening name from eng_getOpening once m_finishedAnimating is true.
	 */
	private TextView m_opening1;
	/**
	 * Hidden on every refreshBoardState.
	 */
	private TextView m_messageText1;
	private TextView m_messageText2;
	
	/**
	 * Frame animation shown while the CPU or a hint search thinks. startTimer starts it on AI
	 * turns and stopTimer stops and hides it.
	 */
	private ImageView m_thinkingAnim;
	/**
	 * Teacher animation for tutor hints (hint type 1). playAIMove flies it to the hint square, and
	 * animationListener finishes the hint when it lands.
	 */
	private ImageView m_thinkingAnim_Teach;
	/**
	 * Check markers: refreshBoardState shows m_check1 when player 0 is in check and m_check2 for
	 * player 1.
	 */
	private ImageView m_check1;
	private ImageView m_check2;
	
	/**
	 * Side panels. The panel of the player to move has its background cleared and the other panel
	 * gets the overlay, a landscape version when the control is wider than it is tall.
	 */
	private LinearLayout m_info1;
	private LinearLayout m_info2;
	
	/**
	 * Scratch move array. RestoreSavedGame fills it in play layout before eng_playUserMove, while
	 * SaveCurrentGame and getMultiplayerMatchString replace the reference with each history record
	 * from the engine.
	 */
	public int mMoveData[] = new int[16];
	/**
	 * Board ids of the last piece move, or -1 for none. refreshBoardState sets them only when the
	 * last-move aid is on or the board is inactive. The timer task uses them to restore the
	 * last-move highlight after clearing a mid-search highlight.
	 */
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;

	/**
	 * True from the start of a human move animation in pro mode with confirmation on until the
	 * move is confirmed or undone. While it is set, gameSpecificMakeMove only previews the move
	 * (plays it, redraws, rewinds), postAnimationRefreshBoardState skips its refresh, taps are
	 * refused, and rewindSingleMove just cancels the pending move.
	 */
	public boolean m_moveNeedsConfirming = false;
	/**
	 * Set only around the preview redraw in gameSpecificMakeMove, so updateTimerText leaves the
	 * clocks alone while the engine briefly sits one move ahead.
	 */
	public boolean m_tempBlockTimerUpdate = false;
	public boolean m_EndGameAnim_InProgress = false;
	
    // player types per side: 0 = human, 1 = CPU
	public int m_playerType[] = new int[2];
	/**
	 * Game time per player in ms, where 0 means untimed. Untimed clocks show the time spent on the
	 * current or last move; timed clocks show the time remaining.
	 */
	public int m_gameTimers[] = new int[2];
	/**
	 * Per-move time limits in ms, passed to the engine by setUpNewGame.
	 */
	public int m_moveTimers[] = new int[2];
	/**
	 * Passed to eng_initNewGame; setUpNewMatch forces it to 0 when pro mode is on.
	 */
	public int m_handicap;
	/**
	 * The engine data path as US-ASCII bytes. initView copies it into m_engineFilePathPersist,
	 * which is the buffer the engine receives.
	 */
	public byte m_engineFilePath[];
	
	/**
	 * Saved and restored with the game. setUpNewMatch sets it and resets m_StatsLogged to 0.
	 */
	public int m_GameID;
	
	public int m_StatsLogged;

	// don't allow undo.
	public boolean m_isMultiplayerMatch = false;
	/**
	 * A nonzero value ends a multiplayer match: isGameOver and getGameOverState check it first.
	 * setUpNewMatch clears it, and SaveCurrentGame writes it as the last header word.
	 */
	public int mMultiplayerMatchOver = 0;
	
	/**
	 * Fixed 21600-byte buffer. Anything written into it must fit within that size.
	 * Sized for 1200 moves of 18 bytes or 2160 moves of 10 bytes.
     * Holds 18-byte move records for saving, which is room for 1200 moves. A longer history would
     * index past the end in SaveCurrentGame.
	 */
	public byte mMoveHistory[] = new byte[21600];
	
	/**
	 * 400-byte buffer passed to eng_initNewGame. initView copies the path bytes into its start, so
	 * the path must be no longer than 400 bytes.
	 */
	public byte m_engineFilePathPersist[] = new byte[200*2];
	
	/**
	 * Face image picked in refreshBoardState from eng_isCpuHappy for the CPU side; values -6..6
	 * map to thirteen images.
	 */
	private ImageView m_AIHappyFace;
	
	/**
	 * Last eng_testGameState result, refreshed after each played move, restore, rewind or new
	 * game. A nonzero value means the position ends the game.
	 */
	public int m_gameTestGameState = 0;
	/**
	 * eng_testTimerState result recorded when a game ends, or the timeout result set by the timer
	 * task. rewindSingleMove and swapSides reset it to 0.
	 */
	public int m_gameCompleted;

	/**
	 * A value of 1 turns on pro mode: hints are refused, threatened pieces and unsafe-move markers
	 * are hidden, the undo slot shows the pro button, and with m_confirmMoves each human move
	 * waits for confirmation.
	 */
	public int m_ProMode;
	/**
	 * Selects the background in refreshBoardState. In 3D, values 0..2 pick their own board and
	 * anything else the fourth. In 2D, values 0..11 have their own images and higher values share
	 * one.
	 */
	public int m_boardType;
	/**
	 * Chooses the 3D grid tables, piece tables, matrices and draw order; most drawing methods
	 * branch on it.
	 */
	public boolean m_3d;
	/**
	 * In 2D, chooses the 96-unit square layout over the 58-unit one.
	 */
	public boolean m_hdBoards;
	
	/**
	 * Adds up to thinkingTime - 1 extra milliseconds to untimed thinking targets.
	 */
	private Random mRandom = new Random();
	/**
	 * Posts mUpdateTimeTask. cleanUpGridBaseView sets it to null, after which startTimer and
	 * stopTimer skip the handler.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * Milliseconds already spent on the current move before the timer was last started, from a
	 * pause or a restored save. mUpdateTimeTask adds it to the elapsed time, and it is reset to 0
	 * after each played move.
	 */
	public int m_gameElapsedTimeHangover;
	/**
	 * Uptime in ms when startTimer last ran.
	 */
	public long mStartTime = 0;
	/**
	 * Value of mTimeIntoMove when the mid-search highlight was last redrawn. findAIMove sets it to
	 * -1000 so the first tick after a search starts may redraw at once.
	 */
	public long mlastMidThinkUpdateTime;
	/**
	 * Milliseconds into the current move, including the carried-over hangover. The timer task
	 * writes it, and it is reset to 0 after each move.
	 */
	public long mTimeIntoMove = 0;
	/**
	 * Deadline in ms of time into the move. When mTimeIntoMove reaches it during a CPU or hint
	 * search, the timer task forces the search to stop.
	 */
	public long mTargetThinkingTime = 0;
	
	/**
	 * Count from the last eng_generateLegalMoves call; move lookups by index run from 0 to this
	 * value minus one.
	 */
	public int m_currentLegalMoveCount;
	
	
	/**
	 * False until gameSpecificGetNextAnimation has added its one pause after a hint; after that
	 * the next call returns false.
	 */
	public boolean m_animateHintPauseDone;
	
	/**
	 * Best move so far from eng_getMoveData(-1), refreshed on timer ticks while a visible search
	 * runs; null before the first result.
	 */
	public int[] mMidThinkMove;
    /**
     * The squares currently highlighted as the search's candidate, kept so the next update can
     * clear them first.
     */
    public int[] mMidThinkMove_Prev;
    /**
     * Enables showing the CPU's candidate moves and the minimum 600 ms display wait in the AI
     * thread.
     */
    private boolean m_showThinking;
    // 0 = normal user move, 1 = user "hint" something.
    // 1 = hint, otherwise a real move
    public int m_animateMoveType;
	/**
	 * confirmPlayMove writes index 3, so this array needs at least four elements.
	 */
    // [3] = time in seconds
    //moveData
    public int m_animateMoveInfo[];
    /**
     * D-pad cursor column, 1 to 8. onKeyDown combines it with m_selectorY into the square id x +
     * (y + 1) * 10, so the starting position 4, 4 is square 54.
     */
    public int m_selectorX;
    /**
     * D-pad cursor row, 1 to 8.
     */
    public int m_selectorY;
    /**
     * 0 replays the engine's stored best move as a hint when both hint squares are set, and
     * otherwise runs a normal hint search. 1 is the tutor, which animates the teacher and
     * highlights only the source square. 2 is a long search whose current candidate becomes the
     * hint if the search is interrupted.
     */
    public int m_hintType;
	// Hint squares, which can be taken from a search that is still running.
    public int m_hintSquare1;
    /**
     * Destination square of the hint, -1 for none; it is not highlighted for tutor hints.
     */
    public int m_hintSquare2;
    public int m_AIStyle;
    public int m_pieceType;
    
    /**
     * Set by setupMoveAnim when a king moves two squares. The first animation moves only the king
     * and gameSpecificMakeMove defers the engine move. gameSpecificGetNextAnimation then animates
     * the rook and sets m_castlingMove_JumpMade, after which the move is played.
     */
    public boolean m_castlingMove = false;
    /**
     * True during the rook's animation; drawMovingPieces then lifts the piece by an eighth of the
     * grid height.
     */
    public boolean m_castlingMove_JumpMade = false;
    
	/**
	 * Starts true; the input handlers ignore the board until unlockBoard is called.
	 */
	public boolean m_boardLocked = true;
	
	private ImageButton m_undoButton = null;
	private Button m_menuButton = null;
	private Button m_confirm1 = null;
	private Button m_confirm2 = null;
	// replaces the menu button at the end of the game.
	private ImageButton m_endGameButton = null;
	
	/**
	 * Views for captured odd (black) piece codes. refreshBoardState clears and refills the first
	 * 15 entries, so each taken array needs at least 15 views.
	 */
	private ImageView m_takenArray1[] = null;
	
	/**
	 * Views for captured even (white) piece codes.
	 */
	private ImageView m_takenArray2[] = null;
			
	/**
	 * Set outside this class; opening text is shown only once it is true.
	 */
	public boolean m_finishedAnimating = false;
	private float m_menuButtonTextSize = 1.0f;
	
	/**
	 * An inactive board refuses input, drops focus in onSizeChangedSpecific and always shows the
	 * last-move highlight.
	 */
	private boolean m_inactiveBoard;
    /**
     * Player aid for legal-move markers and, together with the other flags, unsafe-move markers.
     */
    private boolean m_showAids_1;
    /**
     * Player aid for the last-move highlight.
     */
    private boolean m_showAids_2;
    /**
     * Enables unsafe-move markers in showDangerousMoves. The advanced flag also asks the engine
     * for nested protectors and draws pin and tie links.
     */
    private boolean m_showUnsafeMoves;
    private boolean m_showAdvancedUnsafeMoves;
    /**
     * Coordinate labels, never drawn in demos.
     */
    private boolean m_coords;
    private boolean m_openingsOn;
    private boolean m_showThreats;
    /**
     * In pro mode, holds each human move for confirmation.
     */
    private boolean m_confirmMoves;
    /**
     * Lets the engine offer a draw or resign for the CPU, never during hints or demos.
     */
    private boolean m_allowCPUDrawResign;
    /**
     * Chooses basicBoardIDs_Reverse for the grid and moves the coordinate labels to the other
     * edges.
     */
    private boolean m_flippedBoard;
    /**
     * Shows threatened pieces in multiplayer matches.
     */
    private boolean m_dangerMultiplayer;
    /**
     * Keeps the undo button hidden outside pro mode.
     */
    private boolean m_hideUndo;
    /**
     * 0 lets findAIMove derive the tutor strength from the CPU level; 1 to 8 index
     * levels_fixedTutorLevel and levels_fixedTutorAI at m_tutorLevel - 1.
     */
    private int m_tutorLevel;
    /**
     * In 2D two-player games, 2 turns black pieces upside down and 3 turns all pieces while black
     * is to move. In pro mode, 1 moves black's confirm button to the second panel.
     */
    private int m_flippedPiecesMode;
    
    /**
     * Search strength passed to the engine for CPU moves. It also scales timed thinking time and
     * enables mid-search display at 2 and above.
     */
    public int m_AIStrength;
	public int m_AIType;
	/**
	 * Saved and restored with the game.
	 */
	public int m_targetScore;
	
    //AI IS THINKING
	public boolean m_aiThinking = false;
	/**
	 * Set by forceAIStop or the deadline check. It ends the search loop in the AI thread, which
	 * still posts AI_MOVE_FOUND.
	 */
	public boolean m_aiForceStop = false;
	/**
	 * Ends the search loop and stops the AI thread from posting AI_MOVE_FOUND; the thread clears
	 * it on exit.
	 */
	public boolean m_abandonSearch = false;
	
	/**
	 * True while the tutor teacher animation flies to the hint square; isHintThinkingInProgress
	 * counts this as a hint in progress.
	 */
	public boolean m_tutorMoving = false;
	
	/**
	 * The running search thread. abandonAISearch and cleanUpGridBaseView interrupt it and drop the
	 * reference.
	 */
	private Thread m_currentAIThread = null;
	
	/**
	 * Timer loop on the handler's thread. Each run pushes the time into the move to the engine,
	 * checks the clocks, enforces the search deadline, redraws the search's candidate move at most
	 * once a second, and reschedules itself 200 ms later while the engine reports the game still
	 * running.
	 */
	private Runnable mUpdateTimeTask = new Runnable() 
	{
			public void run() 
			{
				
				int currentPlayer = eng_getCurrentPlayer();
				// Example: 3,000 ms since startTimer plus a 12,000 ms hangover gives 15,000 ms.
				mTimeIntoMove = SystemClock.uptimeMillis() - mStartTime;
				mTimeIntoMove += m_gameElapsedTimeHangover;
				
				eng_setTimeIntoMove(currentPlayer, (int)mTimeIntoMove);
				// Read after updating the engine, so a flag fall is seen on this tick.
				int returnVal = eng_testTimerState();
				
				// 0: the game is still running
				if (returnVal == 0)
				{
					// Only CPU turns and hint searches have a deadline; human thinking time is not
					// capped here.
					if (isAIMove() || isHintThinkingInProgress())
					{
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
					// The CPU's own candidates are shown only in single-player, non-pro games at
					// strength 2 or more, while that search is still running.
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
					
					if (search1 || search2 || (isHintThinkingInProgress() && m_hintType == 1))
					{
						// Keeps the previous value so a first result can be told apart from later
						// ones.
						int midMove[] = mMidThinkMove;
						mMidThinkMove = eng_getMoveData(-1);
					
						boolean showNewValue = false;
						boolean firstTime = false;
					
						// Example: with mlastMidThinkUpdateTime at -1000, a result at 200 ms
						// passes (0 < 200), and the next redraw waits until the time passes 1,200
						// ms.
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
							
							// A -1 in entry 0 means the engine has no candidate yet.
							if (mMidThinkMove != null && mMidThinkMove[0] != -1)
							{
								// Clears the last candidate's two squares and restores the
								// last-move highlight on any of them that was also part of the
								// last move.
								if (mMidThinkMove_Prev != null)
								{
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
								
								mMidThinkMove_Prev = mMidThinkMove;
							
								// Tutor hints mark only the source square, with the hint image.
								if (isHintThinkingInProgress() && m_hintType == 1)
								{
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
									// Clears both squares before drawing the thinking marker on
									// them.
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
					
		        	// Rescheduling happens only on this branch, so the loop stops itself once any
		        	// nonzero timer state comes back.
		        	updateTimerText(false);
					mTimerHandler.postDelayed(this, 200); 
				}
				else
				{
					// 6 and 7: timer states that end the game
					if (returnVal == EGameWhiteWinOnTime || returnVal == EGameBlackWinOnTime)
					{
						// Flag fall: stop any search without posting its move, freeze the clocks,
						// record the result and tell the activity 200 ms later.
						if (m_aiThinking)
						{
							eng_generateAIMove_Abandon();
						}
						m_abandonSearch = true;
			        	updateTimerText(false);
			        	
			        	stopTimer();
			        	
			        	m_gameCompleted = returnVal;
			        	
			        	refreshBoardState(false);
			        	
			        	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
					}
				}
			}
	};
	
	/**
	 * Set by playAIMove(true) for moves replayed from history. gameSpecificMakeMove then posts
	 * MOVE_VIEWED instead of MOVE_PLAYED and clears it.
	 */
	boolean isMultiplayerViewOnlyMove = false; 
	
	/**
	 * Runs when the teacher animation from playAIMove reaches the hint square. It marks the square
	 * with the hint image, starts a base-class alpha animation on it, applies the same
	 * flipped-piece rotation rules as refreshBoardState and asks the activity to refresh its
	 * action bar.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() 
	{
        public void onAnimationEnd(Animation animation) 
        {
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
    		
    		// Resets first, so pieces not covered by the flip rules below stand upright.
    		getSquare(m_hintSquare1).floaterRotation = 0;
    		
    		if (isTwoPlayerGame() && m_3d == false)
    		{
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
    		
    		
    		if (mActivityHandler != null)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
			}
        }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation)  { }
	};
	
	
	/**
	 * Set by the 3D refreshGridPositions to gridDefinition[8][8]. getBitmapIndex sizes every 3D
	 * bitmap from it and defers to the base class while it is null.
	 */
	protected GridSquareBase mLargestSquare = null;
	
	/**
	 * Trapezoid over the reflective board, built in refreshGridPositions. drawMovingPieces clips
	 * the reflections and shadows of moving pieces to it.
	 */
	protected Path m3d_Clipping = null;
	
	/**
	 * Y position 96% of the way down the grid; in 3D, onDraw redraws the background below it.
	 */
	protected int mReflectiveBoard_bottom_Y = 0;
	
	/**
	 * Destination square of the current move. onDraw pushes its piece aside and fades it while the
	 * moving piece overlaps it, and drawStaticPieces applies the fade.
	 */
	protected GridSquareBase m3d_TargetSquare = null;
	/**
	 * Fade factor for m3d_TargetSquare, where 1.0 is opaque. onDraw resets it to 1.0 and lowers it
	 * to distance over minimum distance when the pieces overlap.
	 */
	protected double m3d_TargetSquare_Alpha = 1.0;
	
	/**
	 * Sixteen slots, the same size as the shadow table below.
	 * Indexed by a floater's floaterTypeID, so every type ID stored here must be below 16.
	 */
	protected int mReflectionBitmaps[] = new int[16];
	
	/**
	 * Shadow bitmap index per piece code, filled alongside mReflectionBitmaps in
	 * refreshBoardState.
	 */
	protected int mShadowBitmaps[] = new int[16];
	
	/**
	 * Extra upward shadow offset; refreshBoardState sets it to 0.
	 */
	protected double m3d_DefaultShadowShift_yChange = 0.0f;
	
	/**
	 * Width of the last 3D bitmap built by getBitmapIndex, twice the largest square's width.
	 */
	protected int m3d_PieceBitmapWidth = 0;
	
	/**
	 * Height of that bitmap; refreshBoardState divides square heights by it to get piece scales.
	 */
	protected int m3d_PieceBitmapHeight = 0;
	
	/**
	 * How much more back-row images are squashed vertically than front-row ones in
	 * get3DPieceMatrix; refreshBoardState sets 0.25.
	 */
	protected float m3d_AspectDiff = 0.0f;
	
	/**
	 * m3d_AspectDiff spread over the y distance between the back and front rows.
	 */
	protected float m3d_AspectPerY = 0.0f;
	
	/**
	 * Height of a back-row square (gridDefinition[1][1]).
	 */
	protected float m3d_SquareHeightBack = 0.0f;
	
	protected float m3d_SquareWidthBack = 0.0f;
	
	protected float m3d_SquareHeightFront = 0.0f;
	
	/**
	 * Y of the back row; matrix scales are measured from here.
	 */
	protected float m3d_YBack = 0.0f;
	
	/**
	 * Y of the front row (gridDefinition[8][8]); the matrix squash and y shift are zero there.
	 */
	protected float m3d_YFront = 0.0f;

	/**
	 * Piece scale grows linearly from back to front. Example: back square height 60, front 80,
	 * bitmap height 160 and a 400 px spread give scales 0.375 and 0.5 and 0.0003125 per pixel, so
	 * a piece 200 px below the back row scales by 0.4375. m3d_YShiftScaler_Piece (0.01) moves
	 * pieces down by 1% of their distance above the front row.
	 */
	protected float m3d_ScaleNeededForBack =0,m3d_ScaleNeededForFront = 0, m3d_YDiff = 0, m3d_YShiftScaler_Piece = 0, m3d_ScaleDiff_Bitmap  = 0, m3d_ScaleDiff_Square  = 0, m3d_ScalePerY_Bipmap = 0, m3d_ScalePerY_Square = 0;

	/**
	 * Square ids for the flipped board. Each id is row * 10 + column, with rows 2..9 and columns
	 * 1..8, so 21..28 sit at the top and 91..98 at the bottom. -1 marks border cells and 11 the
	 * cell used for the 3D board shadow.
	 */
	public short[][] basicBoardIDs_Reverse =
		{   {-1,-1,-1,-1,-1,-1,-1,-1,-1,11},
		{-1,21,22,23,24,25,26,27,28,-1},
		{-1,31,32,33,34,35,36,37,38,-1},
		{-1,41,42,43,44,45,46,47,48,-1},
		{-1,51,52,53,54,55,56,57,58,-1},
		{-1,61,62,63,64,65,66,67,68,-1},
		{-1,71,72,73,74,75,76,77,78,-1},
		{-1,81,82,83,84,85,86,87,88,-1},
		{-1,91,92,93,94,95,96,97,98,-1},
		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}
		};    


	/**
	 * Unflipped ids: the top row reads 98 down to 91 and the bottom row 28 down to 21, each row
	 * mirrored left to right against basicBoardIDs_Reverse.
	 */
	public short[][] basicBoardIDs =
		new short[][]
		{   {-1,-1,-1,-1,-1,-1,-1,-1,-1,11},
				{-1,98,97,96,95,94,93,92,91,-1},
				{-1,88,87,86,85,84,83,82,81,-1},
				{-1,78,77,76,75,74,73,72,71,-1},
				{-1,68,67,66,65,64,63,62,61,-1},
				{-1,58,57,56,55,54,53,52,51,-1},
				{-1,48,47,46,45,44,43,42,41,-1},
				{-1,38,37,36,35,34,33,32,31,-1},
				{-1,28,27,26,25,24,23,22,21,-1},
				{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}
		};


	/**
	 * Relative cell sizes for small 2D boards, border 8 units and squares 58; the base class
	 * scales them to the control.
	 */
	public short[][] basicBoardEstateX_small =
		{
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8},
				{8,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,8}
		}; 

	public short[][] basicBoardEstateY_small = 
		{   {8,8,8,8,8,8,8,8,8,8},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58,0+58},
				{8,8,8,8,8,8,8,8,8,8}
		}; 

	/**
	 * HD 2D layout, border 16 units and squares 96.
	 */
	public short[][] basicBoardEstateX =
		{   {16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16},
				{16,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,16}
		}; 

	public short[][] basicBoardEstateY = 
		{   {16,16,16,16,16,16,16,16,16,16},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96},
				{16,16,16,16,16,16,16,16,16,16}
		}; 

	/**
	 * 3D widths. Each row's squares widen toward the front, and column 0 holds a per-row left
	 * margin that shrinks toward the front, shifting the wider rows left to form the trapezoid.
	 * The 3D refreshGridPositions uses only row 0 (ten 180s) for the total width.
	 */
	public short[][] basicBoardEstateX_3d =
		{   {0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180},
				{0+230,0+168,0+168,0+168,0+168,0+167,0+167,0+167,0+167,0+0},
				{0+210,0+172,0+172,0+173,0+173,0+173,0+173,0+172,0+172,0+0},
				{0+188,0+178,0+178,0+178,0+178,0+178,0+178,0+178,0+178,0+0},
				{0+166,0+184,0+184,0+184,0+184,0+184,0+184,0+184,0+184,0+0},
				{0+141,0+190,0+190,0+190,0+190,0+190,0+190,0+190,0+190,0+0},
				{0+114,0+197,0+197,0+197,0+197,0+197,0+197,0+197,0+197,0+0},
				{0+86,0+204,0+204,0+204,0+204,0+204,0+204,0+204,0+204,0+0},
				{0+56,0+211,0+211,0+211,0+211,0+211,0+211,0+211,0+211,0+0},
				{0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180,0+180}
		}; 

	/**
	 * 3D heights, used to step down the rows before refreshGridPositions restretches rows 1 to 9
	 * to 1.36 times their width.
	 */
	public short[][] basicBoardEstateY_3d = 
		{   {0+142,0+142,0+142,0+142,0+142,0+142,0+142,0+142,0+142,0+142},
				{0+124,0+124,0+124,0+124,0+124,0+124,0+124,0+124,0+124,0+124},
				{0+128,0+128,0+128,0+128,0+128,0+128,0+128,0+128,0+128,0+128},
				{0+140,0+140,0+140,0+140,0+140,0+140,0+140,0+140,0+140,0+140},
				{0+148,0+148,0+148,0+148,0+148,0+148,0+148,0+148,0+148,0+148},
				{0+156,0+156,0+156,0+156,0+156,0+156,0+156,0+156,0+156,0+156},
				{0+170,0+170,0+170,0+170,0+170,0+170,0+170,0+170,0+170,0+170},
				{0+182,0+182,0+182,0+182,0+182,0+182,0+182,0+182,0+182,0+182},
				{0+198,0+198,0+198,0+198,0+198,0+198,0+198,0+198,0+198,0+198},
				{0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96,0+96}
		}; 

	/**
	 * Layout-inflation constructor; the view is unusable until initView runs.
	 */
	public ChessGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Big-endian decode of the first four bytes, the inverse of intToByteArray. The top byte is
	 * not masked, so its sign carries into the result: bytes 0, 0, 1, 2 give 258, and bytes -1,
	 * -1, -1, -2 give -2.
	 */
	public static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24)
				+ ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	/**
	 * Formats a player's clock as minutes:seconds. With forceUpdate both clocks are redrawn;
	 * otherwise only the side to move, whose time is the one changing.
	 */
	private void updateTimerText( boolean forceUpdate )
	{
		if ( m_tempBlockTimerUpdate )
			return;
		
		int currentPlayer = eng_getCurrentPlayer();
		for ( int playerIndex = 0 ; playerIndex < 2 ; ++playerIndex )
		{
			if ( currentPlayer == playerIndex || forceUpdate )
			{
				TextView timerText = m_timerText1;
				if ( playerIndex == 1 )
					timerText = m_timerText2;
				if ( timerText != null )
				{
					// without a time limit the moving player's clock shows the time into this move
					// and the other player's clock shows the time taken for his last move;
					// with a time limit both clocks show the time remaining
					int minutes =0;
					int seconds =0;
					// Untimed game: the side to move sees the time spent on this move, and the
					// other side sees the seconds its last move took.
					if ( m_gameTimers[playerIndex] == 0 )
					{
						// show player how long he has taken for this move
						if ( playerIndex == currentPlayer )
						{
							// Rounds up: 61,001 ms shows 1:02, and 0 ms shows 0:00.
							int timeLeftLong = (int) ((mTimeIntoMove + 999) / 1000);
							minutes = timeLeftLong / 60;
							seconds = timeLeftLong % 60;
						}
						else
						{
							// find last move for this player
							int currentMove = eng_getCurrentMoveInHistory();
							// The most recent piece move, which the side not to move made; entry 6
							// of a history record is its time in seconds, the value
							// RestoreSavedGame reads into play-layout entry 3.
							int lastMove = eng_getPreviousPieceMoveInHistory(currentMove); 
							if ( lastMove >= 0 )
							{
								int[] lastMoveData = eng_getMoveFromHistory(lastMove);
								minutes = lastMoveData[6] / 60;
								seconds = lastMoveData[6] % 60;
							}
						}
					}
					else
					{
						// Timed game: remaining time, rounded up the same way.
						int timeLeftLong = (int) ((eng_getTimeRemaining(playerIndex) + 999 ) / 1000);
						minutes = timeLeftLong / 60;
						seconds = timeLeftLong % 60;
					}
					// Whoever lost on time shows exactly 0:00, even if rounding up would give a
					// second.
					if ( m_gameCompleted == EGameWhiteWinOnTime && playerIndex == 1)
					{
						seconds = 0;
						minutes = 0;
					}
					if ( m_gameCompleted == EGameBlackWinOnTime && playerIndex == 0)
					{
						seconds = 0;
						minutes = 0;
					}
					CharSequence oldText = timerText.getText();
					CharSequence newText = minutes + ":" + ((seconds < 10)?("0"+seconds):seconds);
					// Compared after trimming so an unchanged time doesn't reset the view; in
					// two-player games the second panel is invalidated when its clock changes.
					if ( !oldText.toString().trim().equals(newText.toString().trim()) )
					{
						timerText.setText(newText);
						if ( timerText == m_timerText2 && isTwoPlayerGame() && m_info2 != null)
							m_info2.invalidate();
					}
				}
			}
		}

	}

	/**
	 * True when no animation owns the view (viewAccessMode 0) and the board is unlocked.
	 */
	public boolean IsGameInterruptibleNow()
	{
		return viewAccessMode == 0 && !isBoardLocked();
	}

	/**
	 * Multiplayer interruption and saving only require that no animation is running.
	 */
	public boolean IsGameInterruptibleNow_Multiplayer()
	{
		return viewAccessMode == 0;
	}

	public boolean IsGameSavableNow()
	{
		return viewAccessMode == 0;
	}
	/**
	 * Rebuilds a game written by SaveCurrentGame. It reads the header words, starts a fresh engine
	 * game and replays every saved move through eng_playUserMove, so the engine recomputes the
	 * position rather than loading it. Returns false on an empty stream, a newer version, an
	 * invalid header, a rejected move or an IOException.
	 */
	public boolean RestoreSavedGame(InputStream inputStream)
	{
		try {

			// Every header value is a four-byte big-endian int read into this buffer.
			byte [] buffer = new byte[4];
			byte[] versionByte = new byte[1];
			// An empty stream holds no game.
			if (inputStream.read(versionByte) < 1)
				return false;

			byte savedGameVersion = versionByte[0];
			// if this is from a future version we can't load it
			// inside this version we load prior versions fine
			if ( savedGameVersion > SAVE_VERSION_NUMBER_GAME)
			{
				return false;
			}

			inputStream.read(buffer);
			m_playerType[0] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_playerType[1] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_AIStrength = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_AIStyle = byteArrayToInt(buffer);
			if ( savedGameVersion > 2)
			{
				inputStream.read(buffer);
				m_AIType = byteArrayToInt(buffer);
			}
			else
				m_AIType = 0;

			inputStream.read(buffer);
			m_targetScore = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_handicap = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_gameTimers[0] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_gameTimers[1] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_moveTimers[0] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_moveTimers[1] = byteArrayToInt(buffer);
			inputStream.read(buffer);
			m_gameCompleted = byteArrayToInt(buffer);
			inputStream.read(buffer);
			int timeIntoMove = byteArrayToInt(buffer);
			if ( savedGameVersion >= 4)
			{
				inputStream.read(buffer);
				m_ProMode = byteArrayToInt(buffer);
				inputStream.read(buffer);
				m_GameID = byteArrayToInt(buffer);
				inputStream.read(buffer);
				m_StatsLogged = byteArrayToInt(buffer);
			}
			else
			{
				m_ProMode = 0;
				m_GameID = 0;
				m_StatsLogged = 0;
			}
			// Version 6 has four reserved words before the match-over word; only the fifth word
			// read here is kept.
			if (savedGameVersion> 5 )
			{
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				mMultiplayerMatchOver = byteArrayToInt(buffer);
			}
			inputStream.read(buffer);
			int numMoves = byteArrayToInt(buffer);
			// Player types must be 0 or 1 and the move count non-negative, before the buffer-size
			// check below.
			if (m_playerType[0] < 0 || m_playerType[1] < 0
					||	m_playerType[0] > 1 || m_playerType[1] > 1
					|| numMoves < 0 || numMoves > 12000 )
			{
				return false;
			}
			byte[] moveDataBytes = mMoveHistory;
			// Example: version 6 allows 21600 / 18 = 1200 moves, and version 4 allows 2160.
			int bytesPerMove = ( savedGameVersion < 5 ) ? 10 : 18;
			if ( numMoves > moveDataBytes.length / bytesPerMove )
			{
				return false;
			}
			// The whole block is read, however few bytes each read hands over; a short file throws.
			if ( numMoves > 0 )
				new DataInputStream(inputStream).readFully(moveDataBytes);
			// The four trailing reserved words are read and discarded; a failure here is only
			// logged and the restore carries on.
			try
			{
				// skip the trailing words of the header
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
			}
			catch ( IOException eBuff )
			{
				Log.i("Multiplayer Restore", "Version mismatch");
			}
			// Resets the engine to the start position with the restored timers and handicap before
			// replaying.
			setUpNewGame();
			boolean success = true;
			int lastScore = 0;
			int lastPlayer = 0;
			// Stops at the first move the engine rejects; the method then returns false with the
			// engine part way through the game.
			for (int moveNum = 0 ; moveNum < numMoves && success ; ++moveNum )
			{
				if ( savedGameVersion < 5)
				{
					// older saves use 10 bytes per move
					mMoveData[0] = moveDataBytes[moveNum*10 + 0];
					// Old 10-byte record: bytes 0 to 5 are single values, bytes 6 and 7 a
					// little-endian 16-bit time, and bytes 8 and 9 single values.
					mMoveData[1] = moveDataBytes[moveNum*10 + 1];
					mMoveData[2] = moveDataBytes[moveNum*10 + 2];
					mMoveData[3] = moveDataBytes[moveNum*10 + 3];
					mMoveData[4] = moveDataBytes[moveNum*10 + 4];
					mMoveData[5] = moveDataBytes[moveNum*10 + 5];
					mMoveData[6] = moveDataBytes[moveNum*10 + 6];
					// Java bytes are signed, so 256 is added to recover 0..255 before combining.
					// Low byte 44 and high byte 1 give 44 + 256 = 300.
					if ( mMoveData[6] < 0 )
						mMoveData[6] += 256; 
					int moveDataInt = moveDataBytes[moveNum*10 + 7];
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[6] += (moveDataInt << 8);

					mMoveData[7] = moveDataBytes[moveNum*10 + 8];
					mMoveData[8] = moveDataBytes[moveNum*10 + 9];
					// rearrange the old layout into the current one
					mMoveData[2] = mMoveData[3];
					// Together with the line above, maps the old positions onto the play layout:
					// byte 3 becomes the piece in entry 2, the 16-bit time goes to entry 3, byte 9
					// to entry 4, and the rest are cleared.
					mMoveData[3] = mMoveData[6];
					mMoveData[4] = mMoveData[8];
					mMoveData[5] = 0;
					mMoveData[6] = 0;
					mMoveData[7] = 0;
					mMoveData[8] = 0;
					mMoveData[9] = 0;
					mMoveData[10] = 0;
					mMoveData[11] = 0;
				}
				else
				{
					// 18 bytes per move
					mMoveData[0] = moveDataBytes[moveNum*18 + 0];
					// Current 18-byte record as SaveCurrentGame writes it: byte 3 is the piece,
					// bytes 5 and 6 the time, bytes 8 to 14 the flag and player entries, and bytes
					// 15 to 17 the score. Bytes 2, 4 and 7 are not read.
					mMoveData[1] = moveDataBytes[moveNum*18 + 1];
					mMoveData[2] = moveDataBytes[moveNum*18 + 3];

					mMoveData[3] = moveDataBytes[moveNum*18 + 5];
					if ( mMoveData[3] < 0 )
						mMoveData[3] += 256; 
					int moveDataInt = moveDataBytes[moveNum*18 + 6];
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[3] += (moveDataInt << 8);
					
					mMoveData[4] = moveDataBytes[moveNum*18 + 8]; 
					mMoveData[5] = moveDataBytes[moveNum*18 + 9]; 
					mMoveData[6] = moveDataBytes[moveNum*18 + 10];
					mMoveData[7] = moveDataBytes[moveNum*18 + 11];
					mMoveData[8] = moveDataBytes[moveNum*18 + 12];
					mMoveData[9] = moveDataBytes[moveNum*18 + 13]; 
					mMoveData[10] = moveDataBytes[moveNum*18 + 14];
					// 24 bit score, top bit of the last byte is the sign
					moveDataInt = moveDataBytes[moveNum*18 + 15];
					// Example: a score of -70000 is stored as bytes 112, 17 and 129 (1 plus the
					// sign bit); 112 + 17 * 256 + 1 * 65536 = 70000, which is then negated.
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[11] = moveDataInt << 0;

					moveDataInt = moveDataBytes[moveNum*18 + 16];
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[11] += moveDataInt << 8;

					moveDataInt = moveDataBytes[moveNum*18 + 17];
					boolean isNegative = (moveDataInt&0x80) != 0;
					moveDataInt &= 0x7f;
					mMoveData[11] += moveDataInt << 16;
					if ( isNegative )
						mMoveData[11] = -mMoveData[11];
					// The last record's score and side are kept so the engine's evaluation can be
					// restored after the replay.
					lastScore = mMoveData[11];
					lastPlayer = mMoveData[10];
					
				}
				success = eng_playUserMove(mMoveData);
			}
			if ( !success )
				return false;
			if ( numMoves > 0 )
			{
				// A zero score leaves the engine's own evaluation in place.
				if ( lastScore != 0)
					eng_setEvaluationFromMoveScore(lastPlayer, lastScore);
			}
			m_gameTestGameState = eng_testGameState();
			// Only restored on a human turn; on a CPU turn the move timer starts from the 0 that
			// setUpNewGame left.
			if ( !isAIMove() )
			{
				m_gameElapsedTimeHangover = timeIntoMove;
				mTimeIntoMove = m_gameElapsedTimeHangover;
				eng_setTimeIntoMove(eng_getCurrentPlayer(), (int) mTimeIntoMove);
			}
			
			// Drops any selection and refreshes the threat data for the restored position.
			mPieceSelected = false;
			if ( showThreatenedPieces() )
				eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


    /**
     * Stops a running hint search. For hint type 2 with a candidate already shown, that
     * candidate's squares become the hint; then the board is redrawn.
     */
    public void abandonHint()
    {
        if( isHintThinkingInProgress() )
        {
            //use the move found so far as the hint
            if( m_hintType == 2 && mMidThinkMove_Prev != null )
            {
                m_hintSquare1 = mMidThinkMove[0];
                m_hintSquare2 = mMidThinkMove[1];
            }

            abandonAISearch();
            clearTeacherAnim();

            refreshBoardState( false );
        }
    }

    /**
     * Points the engine at history index total - 1 and replays that history record as an
     * animation. playAIMove(true) keeps m_animateMoveInfo as set here and flags the move as
     * view-only.
     */
    public void animateLastMoveInHistory()
    {
        eng_jumpToGivenMove( eng_getTotalMovesInHistory()-1 );

        m_animateMoveInfo = eng_getMoveFromHistory( eng_getTotalMovesInHistory()-1 );

        playAIMove( true );
    }

    /**
     * Writes the layout that RestoreSavedGame reads. With aWholeGame false, only moves up to the
     * current history position are saved, which leaves out moves beyond a position being reviewed.
     */
    public boolean SaveCurrentGame( OutputStream outStream, boolean aWholeGame )
    {
        //file layout:
        //version byte (6)
        //playerType*2
        //AIStrength, Style, Type
        //targetScore, handicap
        //gameTimers*2
        //moveTimers*2
        //gameCompleted
        //timeIntoMove
        //proMode
        //gameID
        //statsLogged
        //4 reserved ints
        //multiplayerMatchOver
        //move count
        //move history buffer (18 bytes per move)
        //4 reserved ints

        try
        {
            // OutputStream.write(int) writes only the low byte.
            outStream.write( SAVE_VERSION_NUMBER_GAME ); //save game version byte

            // Saved so a resumed human turn continues its timer from this value.
            int timeIntoMove = (int)mTimeIntoMove;

            outStream.write( intToByteArray( m_playerType[0] ) );
            outStream.write( intToByteArray( m_playerType[1] ) );
            outStream.write( intToByteArray( m_AIStrength ) );
            outStream.write( intToByteArray( m_AIStyle ) );
            outStream.write( intToByteArray( m_AIType ) );
            outStream.write( intToByteArray( m_targetScore ) );
            outStream.write( intToByteArray( m_handicap ) );
            outStream.write( intToByteArray( m_gameTimers[0] ) );
            outStream.write( intToByteArray( m_gameTimers[1] ) );
            outStream.write( intToByteArray( m_moveTimers[0] ) );
            outStream.write( intToByteArray( m_moveTimers[1] ) );
            outStream.write( intToByteArray( m_gameCompleted ) );
            outStream.write( intToByteArray( timeIntoMove ) );

            outStream.write( intToByteArray( m_ProMode ) );

            outStream.write( intToByteArray( m_GameID ) );
            outStream.write( intToByteArray( m_StatsLogged ) );

            // Four reserved words, read back and ignored by version 6 restores.
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );

            outStream.write( intToByteArray( mMultiplayerMatchOver ) );

            int totalMoves = eng_getCurrentMoveInHistory();
            if( aWholeGame ) totalMoves = eng_getTotalMovesInHistory();

            outStream.write( intToByteArray( totalMoves ) );

            // Each history record is packed into 18 bytes at offset 18 * mv of mMoveHistory:
            // entries 0 to 4 as single bytes, entry 6 as two bytes, entries 7 to 14 as single
            // bytes, and entry 5 last as a signed 24-bit value.
            for( int mv = 0; mv < totalMoves; mv++ )
            {
                mMoveData = eng_getMoveFromHistory( mv );

                byte[] moveBytes = mMoveHistory;
                int st = 18 * mv;

                moveBytes[ st ] = (byte)mMoveData[0]; st++;
                moveBytes[ st ] = (byte)mMoveData[1]; st++;
                moveBytes[ st ] = (byte)mMoveData[2]; st++;
                moveBytes[ st ] = (byte)mMoveData[3]; st++;
                moveBytes[ st ] = (byte)mMoveData[4]; st++;

                // Entry 6, the move's time in seconds, written as two bytes, low byte first.
                moveBytes[ st ] = (byte)mMoveData[6]; st++;
                moveBytes[ st ] = (byte)( mMoveData[6] >> 8 ); st++;

                moveBytes[ st ] = (byte)mMoveData[7]; st++;
                moveBytes[ st ] = (byte)mMoveData[8]; st++;
                moveBytes[ st ] = (byte)mMoveData[9]; st++;
                moveBytes[ st ] = (byte)mMoveData[10]; st++;
                moveBytes[ st ] = (byte)mMoveData[11]; st++;
                moveBytes[ st ] = (byte)mMoveData[12]; st++;
                moveBytes[ st ] = (byte)mMoveData[13]; st++;
                moveBytes[ st ] = (byte)mMoveData[14]; st++;

                //entry 5 is stored as 3 bytes of magnitude, sign in the top bit
                int score = mMoveData[5];
                boolean isNeg = false;
                if( score < 0 ) { score = -score; isNeg = true; }

                moveBytes[ st ] = (byte)score; st++;
                moveBytes[ st ] = (byte)( score >> 8 ); st++;
                byte b = (byte)( score >> 16 );
                if( isNeg ) b |= 0x80;
                moveBytes[ st ] = b; st++;
            }

            // The whole 21600-byte buffer is written, not only the used part, which matches
            // RestoreSavedGame reading the full length with readFully.
            if( totalMoves > 0 ) outStream.write( mMoveHistory );

            // Four trailing reserved words.
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Stops the engine search and sets m_abandonSearch so the AI thread posts no AI_MOVE_FOUND. It
     * then hides both thinking animations and interrupts the thread, which ends its sleep in the
     * minimum-display wait.
     */
    public void abandonAISearch()
    {
        if( m_aiThinking )
        {
            eng_generateAIMove_Abandon();
        }
        m_abandonSearch = true;

        if( m_thinkingAnim != null )
        {
            AnimationDrawable animation = (AnimationDrawable)m_thinkingAnim.getDrawable();
            if( animation != null )
            {
                animation.stop();
                m_thinkingAnim.setVisibility( View.INVISIBLE );
            }
        }
        clearTeacherAnim();

        // The field is cleared before the interrupt, so later callers no longer see the old
        // thread.
        Thread t = m_currentAIThread;
        m_currentAIThread = null;

        if( t != null )
        {
            t.interrupt();
        }

    }

    /**
     * Per-frame step of the base class's animations, running while viewAccessMode is 1 or a
     * passive animation runs in mode 0. frameScaler is the elapsed fraction of
     * m_animateTimeDuration, clamped to 1, and each case moves, swaps, fades or scales the squares
     * flagged beingAnimated. When time is up, an active animation commits the move and chains the
     * next animation, while a passive one just hands the view back.
     */
    @Override
    public void animationUpdate()
    {
        long currentTime;
        float rawFrameScaler, frameScaler;

        if( viewAccessMode == 1 ||
                ( viewAccessMode == 0 && m_animationPassive ) )
        {
            currentTime = SystemClock.uptimeMillis();

            rawFrameScaler = (float)(currentTime - m_animateTimeStart) / (float)m_animateTimeDuration;
            frameScaler = rawFrameScaler;
            if( frameScaler > 1.0f ) frameScaler = 1.0f;

            // Types 0 and 5 never repeat. Other types restart with m_animationDirection reversed
            // while m_animateFrameRepeats is positive or -1.
            if( currentTime >= m_animateTimeStart + m_animateTimeDuration &&
                    m_animationType != 0 &&
                    m_animationType != 5 )
            {
                boolean repeat = ( m_animateFrameRepeats == -1 ); //-1 repeats forever
                if( m_animateFrameRepeats > 0 )
                {
                    m_animateFrameRepeats--;
                    repeat = true;
                }

                if( repeat )
                {
                    //simple ping-pong between 1 and -1
                    m_animateDone = false;
                    m_animateTimeStart = currentTime;
                    m_animationDirection *= -1;

                    currentTime = SystemClock.uptimeMillis();
                    frameScaler = (float)(currentTime - m_animateTimeStart) / (float)m_animateTimeDuration;
                    if( frameScaler > 1.0f ) frameScaler = 1.0f;
                }
            }

            if( m_animateDone )
            {
                if( !m_animationPassive )
                {
                    //make real move and get next animation
                    gameSpecificMakeMove( false );

                    // The castling rook or the hint pause keeps the view in animation mode.
                    // Otherwise the activity gets message 0 plus the animation type and, unless it
                    // handles the end itself, input is re-enabled and the board refreshed.
                    if( !gameSpecificGetNextAnimation() )
                    {
                        mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 0 + m_animationType ) );

                        if( !mTopLevelDealsWithEndAnimation )
                        {
                            viewAccessMode = 0;

                            postAnimationRefreshBoardState( false );
                        }
                    }
                }
                else
                {
                    viewAccessMode = 0;

                    if( mAutoRefreshAfterPassiveAnim )
                        refreshBoardState( false );
                }
            }
            else
            {
                int dragx, dragy;
                double alpha;
                boolean allDone;

                //ease in and ease out: x = ( sin( ( x * PI ) - PI / 2 ) + 1 ) / 2
                switch( m_animationType )
                {
                    // Moves the dragged piece along an ease-in-out curve: alpha = (sin(pi * f - pi
                    // / 2) + 1) / 2.
                    case 0: //move the dragged piece
                        alpha = 1.0;

                        if( m_3d )
                        {
                            //eased twice
                            double d = frameScaler;
                            // 3D moves apply the curve twice, for a slower start and end. Example:
                            // f = 0.25 gives 0.146 after one pass and about 0.052 after two.
                            alpha = ( Math.sin( ( Math.PI * d ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                            alpha = ( Math.sin( ( Math.PI * alpha ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                            if( alpha < 0 ) alpha = 0;

                            if( alpha > 0.5 ) alpha += 0.001f;
                            if( alpha > 1.0 ) alpha = 1.0f;
                        }
                        else
                        {
                            double d = frameScaler;
                            alpha = ( Math.sin( Math.PI * d - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                        }

                        // Example: an end shift of 120 px at alpha 0.5 moves the piece 60 px from
                        // its start shift.
                        dragx = (int)( (float)m_animateMoveEndShiftX * alpha );
                        dragy = (int)( (float)m_animateMoveEndShiftY * alpha );

                        int rot = (int)( ( m_animateRotateEnd - m_animateRotateStart ) * alpha );

                        // Rotation is applied only when the start and end angles differ.
                        boolean animateRotate = ( m_animateRotateEnd - m_animateRotateStart ) == 0 ? false : true;

                        if( Math.abs( dragx ) > Math.abs( m_animateMoveEndShiftX ) ) dragx = m_animateMoveEndShiftX;
                        if( Math.abs( dragy ) > Math.abs( m_animateMoveEndShiftY ) ) dragy = m_animateMoveEndShiftY;

                        setDragShift( m_animateMoveStartShiftX + dragx, m_animateMoveStartShiftY + dragy, m_animateRotateStart + rot, animateRotate );
                        break;

                    // Shifts every animated square by the eased fraction of its own animShiftX and
                    // animShiftY.
                    case 5: //eased shift of each animated square
                        alpha = ( Math.sin( ( Math.PI * frameScaler ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                dragx = (int)( ( (float)importantSquares[ii].animShiftX ) * alpha );
                                dragy = (int)( ( (float)importantSquares[ii].animShiftY ) * alpha );

                                if( Math.abs( dragx ) > Math.abs( importantSquares[ii].animShiftX ) ) dragx = importantSquares[ii].animShiftX;
                                if( Math.abs( dragy ) > Math.abs( importantSquares[ii].animShiftY ) ) dragy = importantSquares[ii].animShiftY;

                                setDragShift_Single( importantSquares[ii], dragx, dragy, true );
                            }
                        }
                        break;

                    // Like type 5, but each square starts frameAnimOffset hundredths of the
                    // duration late. Example: an offset of 20 starts that square at 20% of the
                    // duration and finishes it at 120%.
                    case 8: //eased shift, each square delayed by its frame offset
                        allDone = true;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                float superFrameScaler = rawFrameScaler - ( (float)importantSquares[ii].frameAnimOffset / 100.0f );

                                if( superFrameScaler < 0 ) superFrameScaler = 0;
                                else if( superFrameScaler > 1 ) superFrameScaler = 1;

                                if( superFrameScaler < 1.0f )
                                {
                                    allDone = false;
                                }

                                alpha = ( Math.sin( ( Math.PI * superFrameScaler ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;

                                dragx = (int)( ( (float)importantSquares[ii].animShiftX ) * alpha );
                                dragy = (int)( ( (float)importantSquares[ii].animShiftY ) * alpha );

                                if( Math.abs( dragx ) > Math.abs( importantSquares[ii].animShiftX ) ) dragx = importantSquares[ii].animShiftX;
                                if( Math.abs( dragy ) > Math.abs( importantSquares[ii].animShiftY ) ) dragy = importantSquares[ii].animShiftY;

                                setDragShift_Single( importantSquares[ii], dragx, dragy, true );
                            }
                        }

                        // The animation ends only when every square has finished. Zeroing the
                        // duration marks it done, while currentTime = 0 keeps the final check
                        // below from ending it early.
                        if( allDone )
                            m_animateTimeDuration = 0;
                        else
                            currentTime = 0; //keeps the animation from being flagged done below
                        break;

                    // Like type 5, but measured from each square's animStartX and animStartY.
                    case 6: //eased shift from each square's own start position
                        alpha = ( Math.sin( ( Math.PI * frameScaler ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                dragx = (int)( ( (float)importantSquares[ii].animShiftX ) * alpha );
                                dragy = (int)( ( (float)importantSquares[ii].animShiftY ) * alpha );

                                if( Math.abs( dragx ) > Math.abs( importantSquares[ii].animShiftX ) ) dragx = importantSquares[ii].animShiftX;
                                if( Math.abs( dragy ) > Math.abs( importantSquares[ii].animShiftY ) ) dragy = importantSquares[ii].animShiftY;

                                setDragShift_Single( importantSquares[ii], importantSquares[ii].animStartX + dragx, importantSquares[ii].animStartY + dragy, true );
                            }
                        }
                        break;

                    // Drop: each square falls by (frames since its offset *
                    // m_animateMoveDropSpeedScaler) squared until it reaches the end shift.
                    // Example: a scaler of 2 at five frames in gives (5 * 2)^2 = 100 px.
                    case 4: //accelerating drop
                        allDone = true;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                int framesIn = (int)( ( currentTime - m_animateTimeStart ) / m_animationFrameTime );

                                framesIn -= importantSquares[ii].frameAnimOffset;
                                if( framesIn < 0 ) framesIn = 0;

                                frameScaler = (float)framesIn * m_animateMoveDropSpeedScaler;

                                dragy = (int)( frameScaler * frameScaler ); //grows with the square of the frame count

                                if( (float)( m_animateMoveStartShiftY + dragy ) >= m_animateMoveEndShiftY )
                                {
                                    //set to proper destination
                                    setDragShift_Single( importantSquares[ii], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true );
                                }
                                else
                                {
                                    setDragShift_Single( importantSquares[ii], m_animateMoveStartShiftX, m_animateMoveStartShiftY + dragy, false );
                                    allDone = false;
                                }
                            }
                        }

                        if( allDone ) m_animateTimeDuration = 0; //anim done
                        break;

                    // Frame-by-frame images: the frame index is the elapsed time over
                    // m_animationFrameTime plus each square's offset, and frames outside the
                    // drawable list are skipped. m_animateFrameType 1 loads base images, 2
                    // highlights, and anything else floaters.
                    case 1: //frame by frame drawables
                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                int animFrame = (int)( ( currentTime - m_animateTimeStart ) / m_animationFrameTime ); //eg 0,1,2,3...
                                animFrame = animFrame + importantSquares[ii].frameAnimOffset; //offset per square

                                if( animFrame >= 0 && animFrame < m_animateFrameDrawableIDs.length )
                                {
                                    if( m_animateFrameType == 1 )
                                        loadBaseImage( importantSquares[ii].id, m_animateFrameDrawableIDs[animFrame], Bitmap.Config.ARGB_8888 );
                                    else if( m_animateFrameType == 2 )
                                        loadHighlightImage( importantSquares[ii].id, m_animateFrameDrawableIDs[animFrame] );
                                    else
                                        loadFloaterImage( importantSquares[ii].id, m_animateFrameDrawableIDs[animFrame], (short)0, Bitmap.Config.ARGB_8888 );
                                }
                            }
                        }
                        break;

                    // Alpha fade between m_animateAlphaStart and m_animateAlphaEnd, reversed when
                    // m_animationDirection is -1. Example: 255 to 56 at half time gives 156
                    // forwards and 155 backwards.
                    case 2: //alpha fade
                        float alphaRange = m_animateAlphaEnd - m_animateAlphaStart;
                        int alphaOffset = (int)( frameScaler * alphaRange );

                        short newVal = (short)( (int)m_animateAlphaStart + ( m_animationDirection == -1 ? (int)alphaRange - alphaOffset : alphaOffset ) );

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                // Frame type 1 fades base images, 3 the extra images, and any
                                // other value the pieces.
                                if( m_animateFrameType == 1 )
                                    importantSquares[ii].baseAlpha = newVal;
                                else if( m_animateFrameType == 3 )
                                    importantSquares[ii].extraAlpha = newVal;
                                else
                                    importantSquares[ii].floaterAlpha = newVal;

                                invalidate( importantSquares[ii].posX, importantSquares[ii].posY, importantSquares[ii].posX + importantSquares[ii].sizeX, importantSquares[ii].posY + importantSquares[ii].sizeY );
                            }
                        }
                        break;

                    // Linear scale from the start to the end scale factors on every animated
                    // square.
                    case 7: //scale
                        float newScaleX = ( m_animateScaleEndX - m_animateScaleStartX ) * frameScaler;
                        float newScaleY = ( m_animateScaleEndY - m_animateScaleStartY ) * frameScaler;
                        newScaleX += m_animateScaleStartX;
                        newScaleY += m_animateScaleStartY;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                importantSquares[ii].scaleX = newScaleX;
                                importantSquares[ii].scaleY = newScaleY;

                                invalidate( importantSquares[ii].posX, importantSquares[ii].posY, importantSquares[ii].posX + importantSquares[ii].sizeX, importantSquares[ii].posY + importantSquares[ii].sizeY );
                            }
                        }
                        break;
                }

                // Waits one frame time before the next update.
                if( mRedrawHandler != null )
                    mRedrawHandler.sleep( m_animationFrameTime );
            }

            // The animation is done once its duration has passed since m_animateTimeStart; cases
            // that zeroed the duration finish here.
            if( currentTime >= m_animateTimeStart + m_animateTimeDuration ) m_animateDone = true;
        }
    }




	
	/**
	 * Ends the tutor animation: clears m_tutorMoving and the view's Animation, stops and hides the
	 * frame animation, and asks the activity to refresh its action bar.
	 */
	public void clearTeacherAnim() {
        m_tutorMoving = false;
        if (m_thinkingAnim_Teach!=null) {

            if (m_thinkingAnim_Teach.getAnimation()!=null)
                m_thinkingAnim_Teach.setAnimation(null);

            AnimationDrawable  frameAnimation = (AnimationDrawable)m_thinkingAnim_Teach.getDrawable();
            if (frameAnimation!=null) {
                frameAnimation.stop();
                m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
            }

            if (mActivityHandler!=null)
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
        }
    }



	/**
	 * Commits a move held for pro-mode confirmation. gameSpecificMakeMove sees
	 * m_moveNeedsConfirming false and plays the move for real, and message 0 then tells the
	 * activity unless the game ended.
	 */
	public void confirmPlayMove() {
		// time into move in whole seconds, at least one
		m_animateMoveInfo[3] = ((int)mTimeIntoMove + 999) / 1000;
		// Time in whole seconds, rounded up with a minimum of 1: 1,200 ms gives 2.
		if (m_animateMoveInfo[3]<1)
			m_animateMoveInfo[3] = 1;
		
		m_moveNeedsConfirming = false;
		// do move
		gameSpecificMakeMove(false);


		if (!isGameOver()) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
		}
	}

	
	/**
	 * Teardown order matters. Animations and handlers stop before the bitmaps go, the timer is
	 * stopped before its handler and task are dropped, the AI search is told to stop before its
	 * thread is interrupted, and pending activity messages are removed before the handler
	 * reference is dropped. Afterwards startTimer and stopTimer find null fields and skip the
	 * timer.
	 */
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
		mUpdateTimeTask = null;
		mTimerHandler = null;

		// kill AI
		if (m_currentAIThread!=null) {
			forceAIStop();
			Thread t = m_currentAIThread;
			m_currentAIThread = null;
			t.interrupt();
			m_aiThinking = false;
		}
		
		// Remove pending messages from the activity handler
		if (mActivityHandler!=null) {
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3);
			mActivityHandler.removeMessages(MESSAGE_CHESS_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REQUEST_PROMOTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_ENPASSANT);
			mActivityHandler.removeMessages(MESSAGE_CHESS_CASTLING);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REFRESH_ACTION_BAR);
			mActivityHandler.removeMessages(MESSAGE_CHESS_FINISH_GAME);
			mActivityHandler.removeMessages(MESSAGE_CHESS_PIECE_SFX_SLIDE);
			mActivityHandler.removeMessages(MESSAGE_CHESS_ILLEGAL_MOVE);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MOVE_PLAYED);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MOVE_VIEWED);
			
		}
		mActivityHandler = null;
	}



    /**
     * Draws the squares from n to nLast - 1 that are not animating. With piecesOnly false it draws
     * highlights, base images, reflections, shadows and extra images; with skipPieces true it
     * leaves out the piece bitmap itself. onDraw's 3D path uses these flags to draw the board
     * layer for every square first, then the pieces in two depth bands around the moving piece.
     */
    protected void drawStaticPieces(Canvas canvas, int n, int nLast, boolean piecesOnly, boolean skipPieces) {
        int x;
        int y;
        boolean renderHighlights = getRenderHighlights();
        boolean renderHighlightsAlways = getRenderHighlightsAlways();
        boolean ignoreSelectedPiece = getIgnoreSelectedPieceForHighlights();
        while (n < nLast) {
            GridSquareBase sq = importantSquares[n];
            // Square 11 holds the 3D board shadow, which onDraw draws separately.
            if (sq.id != 11) {
                if (!piecesOnly) {
                    if (sq.floaterImageID >= 0)
                        if (!sq.beingAnimated && !sq.forceRenderLast && sq.needsRendering) {
                            // A fixed rotation (flipped pieces) turns the canvas about the piece
                            // centre; the matching restore further down checks the same
                            // conditions.
                            if (sq.floaterRotation_Fixed != 0) {
                                canvas.save();
                                x = sq.posX + sq.floaterShiftX + sq.sizeX / 2;
                                y = sq.posY + sq.floaterShiftY + sq.sizeY / 2;
                                canvas.rotate(sq.floaterRotation_Fixed, x, y);
                            }
                            if (renderHighlights)
                                if (sq.highlightImageID >= 0)
                                    if ((sq.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                                        // Highlights are drawn at half alpha only when no piece is
                                        // selected and selection is not ignored; this class's
                                        // getIgnoreSelectedPieceForHighlights returns true, so
                                        // they are drawn at full alpha.
                                        if (!mPieceSelected && !ignoreSelectedPiece)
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


                                    // Reflection alpha comes from the board table; a target square
                                    // being pushed aside fades its reflection by
                                    // m3d_TargetSquare_Alpha as well.
                                    int alpha = boardReflectionIntensities[m_boardType];
                                    if (m3d_TargetSquare == sq)
                                        mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * alpha));
                                    else
                                        mPaint.setAlpha(alpha);
                                    canvas.drawBitmap(mBitmapArray[mReflectionBitmaps[sq.floaterTypeID]], get3DPieceMatrixReflection(sq, sq.floaterShiftX, sq.floaterShiftY), mPaint);

                                    if (m3d_TargetSquare == sq) {
                                        mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * sq.floaterAlpha));
                                    } else
                                        mPaint.setAlpha(sq.floaterAlpha);
                                    // m3d_DefaultShadowShift_yChange times 1.5 gives the shadow's
                                    // upward shift, and x moves 1.73 times as far, a 60-degree
                                    // slant.
                                    x = (int) (m3d_DefaultShadowShift_yChange*1.50);
                                    canvas.drawBitmap(mBitmapArray[mShadowBitmaps[sq.floaterTypeID]], get3DPieceMatrixShadow(sq, sq.floaterShiftX + (int) (x * 1.73), sq.floaterShiftY - x), mPaint);

                                }
                            }

                            if (!skipPieces) {
                                if (m3d_TargetSquare == sq)
                                    mPaint.setAlpha((int) (m3d_TargetSquare_Alpha * 255));
                                canvas.drawBitmap(mBitmapArray[sq.floaterImageID], get3DPieceMatrix(sq, sq.floaterShiftX, sq.floaterShiftY, sq.floaterTypeID>=0?1:0), mPaint);
                                mPaint.setAlpha(255);
                            }
						} else {
							if (!skipPieces)
								canvas.drawBitmap(mBitmapArray[sq.floaterImageID], sq.posX + sq.floaterShiftX, sq.posY + sq.floaterShiftY, mPaint);
						}
						if (!piecesOnly) {
							if (sq.extraImageID>=0) {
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
				// Squares are marked as rendered only once their piece has been drawn, so a
				// skipPieces pass leaves them for the later piece pass.
				if (!skipPieces) 
					sq.needsRendering = false;
			}
			n++;
		}
	}

	
	
	
	
	
	
	
	
	/**
	 * First overlay pass, mostly coordinate labels. In 3D they get the square's perspective
	 * through mode 0 of get3DPieceMatrix.
	 */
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
     * Second overlay pass, drawn after all pieces and used for the no-legal-moves cross. Its 3D
     * matrix skews the other way (mode 2).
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

	
	
	
	
	
	/**
	 * Draws the layers of animating squares that drawStaticPieces skipped: highlights only during
	 * alpha animations (type 2), and the base images of any animating square.
	 */
	protected void drawAnimatedHighlights(Canvas canvas, int offset, int offsetEnd) {
		boolean constRenderS = this.getRenderHighlights();
		boolean onlyOnAnim = this.getRenderHighlightsOnAnim();
		boolean doIt = (constRenderS && onlyOnAnim);
		boolean renderHighlightsAlways = this.getRenderHighlightsAlways();
        boolean ignoreSelectedPiece = getIgnoreSelectedPieceForHighlights();

        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11) {

                if (sq.floaterImageID >= 0)
                    if (sq.beingAnimated || sq.forceRenderLast)
                        if (m_animationType == 2) {
                            if (doIt) {
                                if (sq.highlightImageID >= 0)
                                    if ((sq.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                                        if (!mPieceSelected && !ignoreSelectedPiece)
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



    /**
     * Draws pieces that are animating or forced to render last, after the static ones. In 3D each
     * piece gets a lift curve, plus a reflection and a shadow clipped to the board, with the
     * shadow fading as the piece rises.
     */
    protected void drawMovingPieces(Canvas canvas, int offset, int offsetEnd) {

        for (int i = offset; i<offsetEnd; ++i) {
            GridSquareBase sq = importantSquares[i];
            if (sq.id != 11) {
                if (sq.floaterImageID >= 0)
                    if (sq.beingAnimated || sq.forceRenderLast) {
                        // standard/rotation etc
                        if (sq.floaterRotation!=0 || sq.scaleX!=1 || sq.scaleY!=1) {

                            // Rotation and scale are applied about the piece's centre; this save
                            // is restored at the end of the iteration.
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

                            // Eases the progress, then takes the sine of it times pi, so the lift
                            // rises from 0 to 1 at the midpoint and falls back to 0. Example: f =
                            // 0.5 eases to 0.5 and gives sin(pi / 2) = 1.
                            double phase = f * Math.PI;

                            // use sin ease in
                            phase = Math.sin(phase-(Math.PI/2.0));
                            phase += 1.0f;
                            phase /= 2.0f;

                            phase = phase * Math.PI;

                            double liftFraction = Math.sin(phase);
                            if (liftFraction<0) liftFraction = 0;



                            if (liftFraction > (0.5)) liftFraction += (0.001f);
                            if (liftFraction>1) liftFraction=1;


                            // lift height of the moving piece
                            double lift = 0.f;
                            // Knights (codes 2 and 3) jump a sixteenth of the grid height and the
                            // castling rook an eighth; other pieces slide flat, and alpha
                            // animations never lift.
                            if (sq.floaterTypeID == 2 || sq.floaterTypeID == 3) {
                                lift = liftFraction * (mGridHeight / 16.0);
                            } else if (m_castlingMove && m_castlingMove_JumpMade) {
                                lift = liftFraction * (mGridHeight / 8.0);
                            }
                            if (m_animationType == 2)
                                lift = 0;





                            // The shadow fades with height, reaching 0 at a lift of a sixteenth of
                            // the grid height. Example: a grid height of 800 gives adder 50, so a
                            // lift of 25 fades the shadow to 128 and a knight at full lift fades
                            // it to 0.
                            int adder = mGridHeight / 16;
                            int alpha = 255 - (((int)lift * 255) / adder);
                            if (alpha>255)
                                alpha = 255;
                            if (alpha<0)
                                alpha = 0;



                            if (sq.floaterTypeID >= 0) {


                                canvas.save();
                                // Clips the reflection and shadow to the board trapezoid.
                                canvas.clipPath(m3d_Clipping);




                                int alpha1 = boardReflectionIntensities[m_boardType];
                                mPaint.setAlpha(alpha1);


                                canvas.drawBitmap(mBitmapArray[mReflectionBitmaps[sq.floaterTypeID]], get3DPieceMatrixReflection(sq, sq.floaterShiftX, sq.floaterShiftY + (int) lift), mPaint);



                                mPaint.setAlpha(sq.floaterAlpha);





                                // The shadow moves up by 1.5 times the lift and sideways by 1.73
                                // times that, keeping the 60-degree slant used for static pieces.
                                int shadowShift = (int) ((lift + m3d_DefaultShadowShift_yChange) * 1.5);





                                mPaint.setAlpha(alpha);
                                canvas.drawBitmap(mBitmapArray[mShadowBitmaps[sq.floaterTypeID]], get3DPieceMatrixShadow(sq, sq.floaterShiftX + (int) (shadowShift * 1.73), sq.floaterShiftY - shadowShift), mPaint);



                                mPaint.setAlpha(sq.floaterAlpha);

                                canvas.restore();
                            }


                            // The piece itself is drawn raised by the lift.
                            canvas.drawBitmap(mBitmapArray[sq.floaterImageID], get3DPieceMatrix(sq, sq.floaterShiftX, sq.floaterShiftY - (int) lift, sq.floaterTypeID>=0?1:0), mPaint);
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
                            mPaint.setAlpha(255);
                        }



                        if (sq.floaterRotation!=0 || sq.scaleX!=1 || sq.scaleY!=1) {
                            canvas.restore();
                        }
                    }
            }
        }
    }
	
	/**
	 * Stops the search but, unlike abandonAISearch, lets the AI thread report the best move found
	 * so far through AI_MOVE_FOUND.
	 */
	public void forceAIStop()
	{
		if (m_aiThinking)
		{
			eng_generateAIMove_Abandon();
		}
		m_aiForceStop = true;
	}
	
	/**
	 * Reruns layout at the given size, passing 0 for the old size.
	 */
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
		// Starts a search on a new thread, either for the CPU's move or, on a human turn, for a
		// hint. Returns false when hints are blocked in pro mode, when it is not the CPU's turn
		// and no hint was asked for, or when a hint is asked for on a CPU turn. When done, the
		// thread posts AI_MOVE_FOUND unless the search was abandoned; the result is then read with
		// eng_getMoveData(-1), as playAIMove does.
		if ( m_ProMode == 1 )
		{
			//Hints are blocked in this mode
			if ( for_hint ) return false;
		}
		
		int lvlStrength, lvlStyle, lvlType;
		m_tutorMoving = false;
		// Only logs; a second search is still started.
		if ( m_aiThinking ) Log.e("AI","-------- AI ALREADY THINKING!!!!!!! -------  ");
		// On a human turn this returns false unless for_hint is set.
		if ( !isAIMove() )
		{
			if ( isAIMove() || !for_hint ) 
			{
				return false;
			}
		}
		
		m_animateMoveType = ANIMATION_TYPE_STANDARD;
        // Default deadline, replaced below for hints and by setThinkingTime_BasedOnCPULevel for
        // CPU moves.
        mTargetThinkingTime = 1000;
        
        // Resets the mid-search display so the first candidate is drawn straight away.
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
			
			// A plain hint with both hint squares already set reuses the engine's stored best move
			// without searching, posting AI_MOVE_FOUND directly with the thinking flags cleared.
			if ( m_hintSquare1 != -1 && m_hintSquare2 != -1 && m_hintType == 0 )
			{
				m_animateMoveInfo = eng_getMoveData(-1);
				if ( isAPieceMove_MOVE_DATA(m_animateMoveInfo) )
				{
					refreshBoardState(true);

					m_animateHintPauseDone = false;
					m_animateMoveType = ANIMATION_TYPE_HINT;
					
			        m_aiThinking = false;
			        m_aiForceStop = false;

					if ( mActivityHandler != null )
					{
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND) );
					}
					
					m_abandonSearch = false;
					
					return true;
				}
			}
            
            m_hintSquare1 = -1;
            m_hintSquare2 = -1;
            
            // Hint types 0 and 1 pick a tutor strength. Two-player games use tutor entry 6 when
            // the tutor level is 0, and entry m_tutorLevel - 1 otherwise.
            if ( m_hintType == 0 || m_hintType == 1 )
            {
	            if ( isTwoPlayerGame() )
	            {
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
	            	// Single player: for an automatic tutor or a plain hint, finds the CPU level
	            	// whose strength, style and type all match, and maps it through
	            	// levels_autoTutorLevelIndex.
	            	int tmpLevel = 0;
					if ( m_tutorLevel==0 || m_hintType == 0 )
					{
						//Find the level index that matches the current AI settings
						for( int z=0; z<levels_difficultyArray.length; z++ )
						{
							// Example: strength 10, style 0x101800 and type 0x100 match level 6,
							// whose auto index 3 gives tutor strength 12.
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
							// Reached only when this level does not match, so the loop ends with
							// -1 when no level matches.
							tmpLevel = -1;
						}
						// No matching level falls back to tutor entry 4.
						if ( tmpLevel == -1 )
						{
			        		lvlStrength = levels_fixedTutorLevel[4];
			        		lvlType = levels_fixedTutorAI[4];
						}
						else
						{
			        		lvlStrength = levels_fixedTutorLevel[ levels_autoTutorLevelIndex[tmpLevel] ];
			        		lvlType = levels_fixedTutorAI[ levels_autoTutorLevelIndex[tmpLevel] ];
						}
					}
					else
					{
						lvlStrength = levels_fixedTutorLevel[ m_tutorLevel-1 ];
						lvlType = levels_fixedTutorAI[ m_tutorLevel-1 ];
					}
					// stretchExtra raises any strength below 21 to tutor entry 6 (18).
					if ( stretchExtra && lvlStrength < 21 )
					{
		        		lvlStrength = levels_fixedTutorLevel[6];
		        		lvlType = levels_fixedTutorAI[6];
					}
	            }
            }
            else
            {
            	// Hint type 2 searches at strength 30 and any other type at 3, both with AI type
            	// 1.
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
			m_animateMoveType = ANIMATION_TYPE_HINT;
			
			// Tutor-style hints (types other than 0 and 2) show the teacher animation; the others
			// show the normal thinking animation.
			if ( m_hintType != 0 && m_hintType != 2 )
			{
				if ( m_thinkingAnim_Teach != null )
				{
			        GridSquareBase sq = getSquare(55);
			        // In 2D two-player games with flipped pieces, black's turn uses the
			        // upside-down teacher image.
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
			        // Sized two squares tall and 98/120 of that wide: a 60 px square gives 98 by
			        // 120.
			        m_thinkingAnim_Teach.setLayoutParams(new FrameLayout.LayoutParams((sq.sizeX*2)*98/120, sq.sizeX*2, Gravity.CENTER ));
					m_thinkingAnim_Teach.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			        if(null!=frameAnimation)
			        {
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
			
            // Base time, used below to size maxExtra: tutor hints use their tutor level,
            // single-player hints the CPU level, and two-player hints 20 seconds.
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
            // Hint type 2 gets 72 seconds outright.
            if ( m_hintType == 2 )
            {
          		mTargetThinkingTime = 72000;  //Allow a very long time
            }
			else
			{
				if ( m_tutorLevel>0 && m_hintType == 1 )
				{
					// At least 10 s, so maxExtra is at least 1 s.
					if ( mTargetThinkingTime < 10000 ) mTargetThinkingTime = 10000;
					// Example: a 10,000 ms target gives a maxExtra of 1,000 ms.
					maxExtra = mTargetThinkingTime/2 - 4000;
				}
				else
				{
					// Example: a 10,000 ms target gives 39,999 / 30 + 1,000 = 2,333 ms.
					maxExtra = (30000+mTargetThinkingTime-1)/30;
					maxExtra+=1000;
				}
				if ( m_hintType == 1 && m_tutorLevel == 8 )
				{
		        	maxExtra = 72000;  //Allow it to think lots more!!!
				}
				
				// Timed games cap the hint at half the remaining time and at maxExtra; untimed
				// hints get maxExtra. Either way this replaces the base time set above.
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
            // The deadline is compared with time into the move, so the time already spent is
            // added.
            mTargetThinkingTime+= mTimeIntoMove;
            
            // Hints search with style 0.
            lvlStyle = 0;
		}
		else
		{
			// CPU move: uses the match settings.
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
    	// The engine may offer a draw or resign only for real CPU moves outside demos, and only
    	// when the player allows it.
    	final int 		allowCPUDraw1 = ( !for_hint && !isDemo() && m_allowCPUDrawResign )?1:0;
        m_currentAIThread = new Thread()
        {
          @Override
          public void run()
          {
	        	m_aiThinking = true;
	        	m_aiForceStop = false;
	        	m_abandonSearch = false;
			
	        	int originalCurrentPlayer = eng_getCurrentPlayer(); //So we can track the auto-thinking time
			eng_generateAIMove_Start(strength1, style1, type1, allowCPUDraw1, for_hint_final?1:0);
			// Continue returns true when the search is finished; the flags end it early.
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
	            // In untimed, non-pro games with thinking shown at strength 2 or more, the move is
	            // held until at least 600 ms of time into the move have passed since the search
	            // ended, so the last candidate stays visible. The timer task advances
	            // mTimeIntoMove, so this wait needs the timer running.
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
	        	// Clears the flags before posting, so the handler sees the search as finished.
	        	m_aiThinking = false;
	        	m_aiForceStop = false;
	        	if ( mActivityHandler != null && !m_abandonSearch )
	        	{
	        		mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND) );
	        	}
	    		// Reset for the next search.
	    		m_abandonSearch = false;
          }
        };
        m_currentAIThread.start();
        
        return true;
	}

	/**
	 * Chains a second animation after a finished one: the rook's half of castling, or a still
	 * pause after a hint. Returning true keeps the view in animation mode.
	 */
	@Override
    public boolean gameSpecificGetNextAnimation()
    {
    	if ( m_animateMoveType == ANIMATION_TYPE_STANDARD )
    	{
    		if ( m_castlingMove && !m_castlingMove_JumpMade )
    		{
    			// Rook squares for each king destination, as board ids.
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
    				// Only if the animated piece is a king (codes 10 and 11).
    				if ( pieceType == 10 || pieceType == 11 )
    				{
	    				// Moves the king's image onto its destination and clears its source, so
	    				// the king stays drawn there while the rook moves.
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
	            			// The rook's destination becomes the square whose piece is pushed
	            			// aside in 3D.
	            			m3d_TargetSquare = getSquare(rookTo);
	            			int animFrames = getPieceAnimationFrames( rookFrom, rookTo );
                			setupAnimation_Auto( rookFrom, 
                					rookTo, 
                					sq.floaterRotation_Fixed, 
                					sq.floaterRotation_Fixed, 
                					animFrames
                					,15 );

                    		mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX),animFrames*15-120);
	    				}
	            		m_castlingMove_JumpMade = true;
	    				return true;
	    			}
    			}
    		}
    	}
    	else if ( m_animateMoveType == ANIMATION_TYPE_HINT )
    	{
    		if ( !m_animateHintPauseDone )
    		{
    			// A -1 in entry 0 makes gameSpecificMakeMove return without playing anything at
    			// the end of the pause.
    			m_animateMoveInfo[0] = -1;
    			// An alpha animation from 255 to 255 that changes nothing visible and serves as a
    			// pause.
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
    	if ( m_animateMoveType == ANIMATION_TYPE_HINT ) return false;
    	if ( m_animateMoveInfo[0] == -1 ) return false;

        boolean moveMade = false;
		boolean isAIMove = isAIMove();

        boolean enPassantCapture = false;
        boolean castlingKingMove = false;
		// Read before the move is played, while the board still holds the moving piece. A capture
		// onto an empty square (KEmpty) from a different file (square % 10) counts as en passant.
		if ( ( eng_getPieceOnBoard( m_animateMoveInfo[0] ) <=1 ) && ( eng_getPieceOnBoard( m_animateMoveInfo[1] ) == KEmpty ) )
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
				castlingKingMove = true;
			}
		}

		if ( m_moveNeedsConfirming && (!m_castlingMove||(m_castlingMove&&m_castlingMove_JumpMade)) )
    	{
    		//Animate it back again
	        m_animateMoveInfo[3] = 0;
	        boolean moveLegal = eng_isMoveLegal( m_animateMoveInfo );
	        if ( moveLegal )
	        {
		        eng_playUserMove( m_animateMoveInfo );
	        }
	        
	        m_tempBlockTimerUpdate = true;
			refreshBoardState( false );
			m_tempBlockTimerUpdate = false;
			eng_rewindSingleMove();
	        return true;
    	}
    	
    	if ( m_castlingMove && !m_castlingMove_JumpMade )
    	{
			return true;
    	}
    	
		if ( eng_playUserMove( m_animateMoveInfo ) )
		{
			if ( !isMultiplayerViewOnlyMove )
			{
	    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_MOVE_PLAYED ) );
			}
			else
			{
	    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_MOVE_VIEWED ) );
			}
			isMultiplayerViewOnlyMove = false;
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
			
			if ( isDemo() && eng_getCurrentMoveInHistory() >= MAX_DEMO_MOVES )
			{
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( MESSAGE_CHESS_GAME_OVER ), 50 );
				return true;
			}
			
			if ( isGameOver() )
			{
				m_gameCompleted = eng_testTimerState();
				if ( m_gameTestGameState == EGameWhiteWin
						|| m_gameTestGameState == EGameBlackWin )
				{
					mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_MATE_SFX ) );
				}
				refreshBoardState( false );
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( MESSAGE_CHESS_GAME_OVER ), 200 );
				return moveMade;
			}
			else
			{
				if ( showThreatenedPieces() )
				{
		    		eng_processThreatenedPieces( m_showAdvancedUnsafeMoves );
				}

				// A nonzero [7] takes precedence. En passant and castling messages are sent
				// only for AI moves.
				if ( m_animateMoveInfo[7] > 0 )
				{
		    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_CPU_OFFERS_DRAW ) );
				}
				else if ( isAIMove )
				{
					if ( enPassantCapture )
					{
			    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_ENPASSANT ) );
					}
					else if ( castlingKingMove )
					{
			    		mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_CHESS_CASTLING ) );
					}
				}
			}
		}
    	
		return moveMade;
    }

	public int getAIDifficulty(int levelIn)
	{
		if(levelIn == -1)
			return 1;

		return levels_difficultyArray[levelIn];
	}

	public int getAIStyle(int levelIn)
	{
		if(levelIn == -1)
			return practiceStyle;

		return levels_styleArray[levelIn];
	}

	public int getAIType(int levelIn)
	{
		if(levelIn == -1)
			return practiceType;

		return levels_typeArray[levelIn];
	}


	public boolean initView(
			Handler inHandler,
			Button inMenuButton,
			ImageButton inEndGameButton,
			ImageButton inUndoButton,
			ImageView [] inTakenArray1,
			ImageView [] inTakenArray2,
			ImageView inCheck1,
			ImageView inCheck2,
			TextView inTimerText1,
			TextView inTimerText2,
			TextView inMessageText1,
			TextView inMessageText2,
			ImageView inThinkingAnim,
			ImageView inThinkingAnim_Teach,
			LinearLayout inInfo1,
			LinearLayout inInfo2,
			Button inConfirm1,
			Button inConfirm2,
			boolean inShowAids_1,
			boolean inShowAids_2,
			boolean inShowThreats,
			boolean inShowUnsafeMoves,
			boolean inShowAdvancedUnsafeMoves,
			int inTutorLevel,
			boolean inShowThinking,
			boolean inCoords,
			boolean inFlippedBoard,
			boolean inHideUndo,
			int inFlippedPiecesMode,
			boolean inInactiveBoard,
			int inBoardType,
			int inPieceType,
			boolean in3d,
			boolean inHDBoards,
			boolean inAllowCPUDrawResign,
			boolean inConfirmMoves,
			String	inFileLocation,

			boolean inOpeningsOn,
			TextView inOpening,

			ImageView inAIHappyFace,
			boolean inDangerMultiplayer
	)
	{
        InitGridBaseView(inHandler);

        initEngine();

		m_boardLocked = true;

        m_undoButton		= inUndoButton;
        m_menuButton		= inMenuButton;
        m_endGameButton		= inEndGameButton;
        if(m_menuButton != null)
        {
        	m_menuButtonTextSize = m_menuButton.getTextSize();
        }

        m_moveNeedsConfirming = false;

        m_takenArray1 = inTakenArray1;
        m_takenArray2 = inTakenArray2;
        m_info1 = inInfo1;
        m_info2 = inInfo2;
        m_AIHappyFace = inAIHappyFace;

        m_confirm1 = inConfirm1;
        m_confirm2 = inConfirm2;

        m_showAids_1 = inShowAids_1;
        m_showAids_2 = inShowAids_2;
        m_showThreats = inShowThreats;
        m_showUnsafeMoves = inShowUnsafeMoves;
        m_showAdvancedUnsafeMoves = inShowAdvancedUnsafeMoves;
        m_showThinking = inShowThinking;

        m_timerText1 = inTimerText1;
        m_timerText2 = inTimerText2;

        m_messageText1 = inMessageText1;
        m_messageText2 = inMessageText2;

        m_thinkingAnim = inThinkingAnim;
        m_thinkingAnim_Teach = inThinkingAnim_Teach;

		m_tutorLevel = inTutorLevel;

		m_inactiveBoard = inInactiveBoard;

        m_check1 = inCheck1;
        m_check2 = inCheck2;

		m_boardType = inBoardType;

    	m_pieceType = inPieceType;

		m_flippedBoard = inFlippedBoard;
		m_flippedPiecesMode = inFlippedPiecesMode;

		m_hideUndo = inHideUndo;
		m_coords = inCoords;

		m_allowCPUDrawResign = inAllowCPUDrawResign;
		m_confirmMoves = inConfirmMoves;

		m_dangerMultiplayer = inDangerMultiplayer;

		m_3d = in3d;
		m_hdBoards = inHDBoards;

		m_openingsOn = inOpeningsOn;
		m_opening1 = inOpening;

		if(m_3d)
		{
			if(m_flippedBoard)
				defineGrid(basicBoardIDs_Reverse, basicBoardEstateX_3d, basicBoardEstateY_3d);
			else
				defineGrid(basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
		}
		else if(m_hdBoards)
		{
			if(m_flippedBoard)
				defineGrid(basicBoardIDs_Reverse, basicBoardEstateX, basicBoardEstateY);
			else
				defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
		}
		else
		{
			if(m_flippedBoard)
				defineGrid(basicBoardIDs_Reverse, basicBoardEstateX_small, basicBoardEstateY_small);
			else
				defineGrid(basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
		}


        mViewInitialised = true;

        mKeepSelectionAfterPointerPress = true;
        mTouchBooleanOnConsume = false;

        try
		{
			m_engineFilePath = inFileLocation.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		for(int i=0;i<m_engineFilePath.length;i++)
		{
			m_engineFilePathPersist[i] = m_engineFilePath[i];
		}


        setUpNewMatch(0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0);

		return true;
	}

	public void initEngine() {
		System.loadLibrary("chessfree-engine");
	}

	void invalidateThisView()
	{
		invalidate();
	}

	protected int getPieceAnimationFrames(int startPosition,int endPosition)
	{
		int animationFrames = 40;

		if(m_3d)
		{
			int movementFromX = Math.abs(startPosition % 10 - endPosition % 10);
			int movementFromY = Math.abs(startPosition / 10 - endPosition / 10);

			animationFrames += (int) (5.0 * Math.sqrt(movementFromX * movementFromX + movementFromY * movementFromY));
		}

		return animationFrames;
	}


	protected int [] getPieceImages()
	{
		if(m_3d)
		{
			int [] repResult = null;

			switch(m_pieceType)
			{
			case 0:
				repResult = pieceImages_3d_01;
				break;
			case 1:
				repResult = pieceImages_3d_02;
				break;
			case 2:
				repResult = pieceImages_3d_03;
				break;
			case 3:
				repResult = pieceImages_3d_04;
				break;
			case 4:
				repResult = pieceImages_3d_05;
				break;
			case 5:
				repResult = pieceImages_3d_06;
				break;
			default:
				repResult = pieceImages_3d_07;
				break;
			}

			return repResult;
		}
		else
		{
    		return pieceArray[m_pieceType];
		}
	}

    @Override
    public int getBitmapIndex(int squareId, int drawableId, Bitmap.Config config, boolean sizeExtra, boolean sizeCustom)
    {
    	// 2D boards and square id 11 use the base class's bitmaps. Only 3D pieces get the enlarged
    	// bitmaps built below, once the grid is laid out; before that the base class returns -1.
    	if (!m_3d || squareId == 11 || mLargestSquare == null)
    		return super.getBitmapIndex(squareId, drawableId, config, sizeExtra, sizeCustom);

		//	Check we don't already have a version...
		for(int i=0;i<mBitmapCount;i++)
		{
			if(mDrawableRefArray[i] == drawableId)
			{
				return i;
			}
		}

		if(mBitmapCount >= getMaxBitmaps())
			return -1;

		//	Only build a bitmap for a square that exists
		GridSquareBase	squareRef = getSquare(squareId);

		if(squareRef == null)
			return -1;

		Drawable d = this.getContext().getResources().getDrawable(drawableId);

		// Create blank bitmap at twice the size of the largest square

		short	squareSizeX = mLargestSquare.sizeX;
		short	squareSizeY = mLargestSquare.sizeY;

		if(sizeExtra)
		{
			squareSizeX = mLargestSquare.extraSizeX;
			squareSizeY = mLargestSquare.extraSizeY;
		}
		else if(sizeCustom)
		{
			squareSizeX = mLargestSquare.customSizeX;
			squareSizeY = mLargestSquare.customSizeY;
		}

		m3d_PieceBitmapWidth = squareSizeX * 2;
		m3d_PieceBitmapHeight = squareSizeY * 2;

		Bitmap b = Bitmap.createBitmap(m3d_PieceBitmapWidth, m3d_PieceBitmapHeight, config);
		Canvas tempCanvas = new Canvas(b);

		// Copy the old drawable to the new Bitmap
		d.setBounds(0, 0, m3d_PieceBitmapWidth, m3d_PieceBitmapHeight);
		d.draw(tempCanvas);

		mBitmapArray[mBitmapCount] = b;
		mDrawableRefArray[mBitmapCount] = drawableId;
		mBitmapCount++;

		return mBitmapCount-1;
	}

    public int getCPUPlayer()
	{
		if(m_playerType[0] == PLAYER_CPU)
			return 0;

		return 1;
	}

    public boolean isAIThinking()
    {
    	return m_aiThinking;
    }

	public boolean	inGameOverPausedState()
	{
		return (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo());
	}

	public boolean getLastMoveWasDrawRequestForCurrentPlayer()
	{
		boolean	response = false;

		int		historySize = eng_getCurrentMoveInHistory();

		if(historySize - 1 >= 0)
		{
			int []lastMove = eng_getMoveFromHistory(historySize - 1);

			if(lastMove[13] > 0 && lastMove[14] == (1 - eng_getCurrentPlayer()))
			{
				response = true;
			}
		}

		return response;
	}


	public boolean getLastMoveWasResign()
	{
		boolean	response = false;

		int		historySize = eng_getCurrentMoveInHistory();

		if(historySize - 1 >= 0)
		{
    		m_animateMoveInfo	= eng_getMoveFromHistory(historySize - 1);

		    if(m_animateMoveInfo[3] == KResign)
			{
                response = true;
			}
		}

		return response;
	}

	public String getMultiplayerMatchString()
	{
		int		totalMoves = eng_getTotalMovesInHistory();

		if(totalMoves == 0)
			return "0";

		String	result = "";

		// Each move is encoded as three characters: from square, to square and move type
		for(int i=0;i<totalMoves;i++)
		{
			mMoveData = eng_getMoveFromHistory(i);

			result = result + (char)(mMoveData[0] - 21 + 35);
			result = result + (char)(mMoveData[1] - 21 + 35);
			result = result + (char)(mMoveData[3] + 35);
		}

		return result;
	}

	public int getGameOverState()
	{
		if(m_isMultiplayerMatch)
	        if(mMultiplayerMatchOver > 0)
	        {
				return mMultiplayerMatchOver;
	        }

		if(m_gameTestGameState != 0)
			return m_gameTestGameState;

		if(m_gameCompleted != 0)
		{
			return m_gameCompleted;
		}

    	return 0;
	}

    public int getWinner()
    {
		switch(getGameOverState())
		{
			case EGameWhiteWin:
			case EGameWhiteWinOnTime:
			case EGameBlackResigned:
			case EGameHomeWin_Cancelled_Multiplayer:
				return 0;

			case EGameBlackWin:
			case EGameBlackWinOnTime:
			case EGameWhiteResigned:
			case EGameOppWin_Cancelled_Multiplayer:
				return 1;

			case EGameDrawNoEnoughPieces:
			case EGameDraw50Move:
			case EGameDrawRepeat:
			case EGameStaleMateDraw:
			case EGameDrawAgreed:
			case EGameDraw:
			case EGame_Cancelled_Multiplayer:
			case EGameExpired_Multiplayer:
			case EGame_InviteDeclined_Multiplayer:
				return 2;
		}

		return -1;
    }

	@Override
	public GridSquareBase getSquareFromPointer(short posX, short posY)
	{
		m_selectionPctX = m_selectionPctY = 0;

		final short boardRowCount = (short)gridDefinition.length;

		for(short i = 0; i < boardRowCount; i++)
		{
			final short boardColCount = (short)gridDefinition[i].length;

			for(short j = 0; j < boardColCount; j++)
			{
				if(gridDefinition[i][j].id != 11)
				{
					if(		posX >= gridDefinition[i][j].posX					&&
							posX < gridDefinition[i][j].posX + gridDefinition[i][j].sizeX	&&
							posY >= gridDefinition[i][j].posY					&&
							posY < gridDefinition[i][j].posY + gridDefinition[i][j].sizeY )
					{
						int	thisX = posX - gridDefinition[i][j].posX;
						int	thisY = posY - gridDefinition[i][j].posY;

						m_selectionPctX = (short)(thisX * 100 / gridDefinition[i][j].sizeX);
						m_selectionPctY = (short)(thisY * 100 / gridDefinition[i][j].sizeY);

						return gridDefinition[i][j];
					}
				}
			}
		}

		return null;
	}

	public boolean isAIMove()
	{
		if(isDemo())
			return true;

		return m_playerType[eng_getCurrentPlayer()] == PLAYER_CPU;
	}

	public boolean isAPieceMove()
	{
		return eng_getGameStage() == EPC_GameContinues;
	}

	public boolean isAPieceMove_MOVE_DATA(int[] moveData)
	{
		return (moveData[8] == 0 && moveData[9] == 0 && moveData[10] == 0 && moveData[12] == 0 && moveData[13] == 0);
	}

	public boolean isAPieceMove_MOVE_SETUP(int[] moveSetup)
	{
		return (moveSetup[4] == 0 && moveSetup[5] == 0 && moveSetup[6] == 0 && moveSetup[8] == 0 && moveSetup[9] == 0);
	}

	public boolean isBoardLocked()
	{
		return m_boardLocked;
	}

	public boolean isBoardInactive()
	{
		return m_inactiveBoard;
	}

	public boolean isCurrentPracticeLevel()
	{
		return (m_AIStrength == 1 && m_AIStyle == practiceStyle && m_AIType == practiceType);
	}

	public boolean isDemo()
	{
		return (m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU);
	}


	protected Matrix get3DPieceMatrix(GridSquareBase square,int x,int y,int reflection)
	{
		Matrix pieceMatrix = new Matrix();

        float	relevantYRef		= square.posY + y - m3d_YBack;
        float	relevantScalePct	= m3d_ScaleNeededForBack + relevantYRef * m3d_ScalePerY_Bipmap;

		pieceMatrix.setScale(relevantScalePct, relevantScalePct);

		float	relevantSquarePct	= (1 + relevantYRef * m3d_ScalePerY_Square);
		float	targetSquareWidth	= m3d_SquareWidthBack * relevantSquarePct;
		float	targetSquareHeight	= m3d_SquareHeightBack * relevantSquarePct;

    	float	pieceBasePosition	= square.posX + x + targetSquareWidth / 2;
    	float	pieceMidPosition	= gridDefinition[0][0].posX + mGridWidth / 2;

    	// Mode 1 rotates the piece; other modes squash it vertically and skew it (mode 0 one way, the rest the other)
    	if(reflection == 1)
    	{
			pieceMatrix.postRotate(((pieceBasePosition - pieceMidPosition) / (mGridWidth)) * 20.0f, targetSquareWidth / 2, targetSquareHeight * 7 / 10.0f);

			float	adjustedTargetY	= m3d_YFront - (square.posY + y);

			float	yShift = adjustedTargetY * m3d_YShiftScaler_Piece;

			pieceMatrix.postTranslate(square.posX + x, y + square.posY + yShift);
    	}
    	else if(reflection == 0)
    	{
    		float	scaleAdjustedY	= 1.0f / (m3d_AspectPerY * (m3d_YFront - (square.posY + y)) + 1);
    		float	yShift = targetSquareHeight * (1 - scaleAdjustedY);
    		pieceMatrix.postScale(1.0f, scaleAdjustedY);
			pieceMatrix.postSkew(((pieceBasePosition - pieceMidPosition) / (mGridWidth)) * 0.4f, 0.0f, targetSquareWidth / 2, targetSquareHeight * 7 / 10.0f);
			pieceMatrix.postTranslate(square.posX + x, square.posY + y + yShift);
    	}
    	else
    	{
    		float	scaleAdjustedY	= 1.0f / (m3d_AspectPerY * (m3d_YFront - (square.posY + y)) + 1);
    		float	yShift = targetSquareHeight * (1 - scaleAdjustedY);
    		pieceMatrix.postScale(1.0f, scaleAdjustedY);
			pieceMatrix.postSkew(-(((pieceBasePosition - pieceMidPosition) / (mGridWidth)) * 0.4f), 0.0f, targetSquareWidth / 2, targetSquareHeight * 7 / 10.0f);
			pieceMatrix.postTranslate(square.posX + x, square.posY + y + yShift);
    	}

		return pieceMatrix;
	}

	protected Matrix get3DPieceMatrixReflection(GridSquareBase square,int x,int y)
	{
		Matrix pieceMatrix = new Matrix();

        float	relevantYRef		= square.posY + y - m3d_YBack;
        float	relevantScalePct	= m3d_ScaleNeededForBack + relevantYRef * m3d_ScalePerY_Bipmap;

		pieceMatrix.setScale(relevantScalePct, relevantScalePct);

		float	relevantSquarePct	= (1 + relevantYRef * m3d_ScalePerY_Square);
		float	targetSquareWidth	= m3d_SquareWidthBack * relevantSquarePct;
		float	targetSquareHeight	= m3d_SquareHeightBack * relevantSquarePct;

    	float	pieceBasePosition	= square.posX + x + targetSquareWidth / 2;
    	float	pieceMidPosition	= gridDefinition[0][0].posX + mGridWidth / 2;

    	pieceMatrix.postRotate(((pieceBasePosition - pieceMidPosition) / (mGridWidth)) * 20.0f + 180, targetSquareWidth / 2, targetSquareHeight * 7 / 10.0f);

		float	adjustedTargetY	= m3d_YFront - (square.posY + y);

		float	yShift = adjustedTargetY * m3d_YShiftScaler_Piece;

		pieceMatrix.postTranslate(square.posX + x, square.posY + y + yShift);

		return pieceMatrix;
	}

	protected Matrix get3DPieceMatrixShadow(GridSquareBase square,int x,int y)
	{
		Matrix pieceMatrix = new Matrix();

        float	relevantYRef		= square.posY + y - m3d_YBack;
        float	relevantScalePct	= m3d_ScaleNeededForBack + relevantYRef * m3d_ScalePerY_Bipmap;

		pieceMatrix.setScale(relevantScalePct, relevantScalePct);

		float	relevantSquarePct	= (1 + relevantYRef * m3d_ScalePerY_Square);
		float	targetSquareWidth	= m3d_SquareWidthBack * relevantSquarePct;
		float	targetSquareHeight	= m3d_SquareHeightBack * relevantSquarePct;

    	targetSquareWidth /= 2;
		targetSquareHeight = targetSquareHeight * 7 / 10.0f;

    	pieceMatrix.postRotate(60.0f, targetSquareWidth, targetSquareHeight);

		float	adjustedTargetY	= m3d_YFront - (square.posY + y);

		float	yShift = adjustedTargetY * m3d_YShiftScaler_Piece;

		pieceMatrix.postTranslate(square.posX + x, square.posY + y + yShift);

		return pieceMatrix;
	}
	
	// On top of the normal game over states, a finished multiplayer match and the end of a demo game also count.
	@Override
	public boolean isGameOver() { 
		if (m_isMultiplayerMatch && (mMultiplayerMatchOver > 0))
			return true;	 
		
		if (isDemo() && (eng_getCurrentMoveInHistory() >= MAX_DEMO_MOVES))
			return true;
		
		return ((m_gameTestGameState != 0) || (m_gameCompleted != 0));
	}  
	       						          	
	public boolean isHintThinkingInProgress() {
		return (m_aiThinking && isHumanPieceMove() && (m_animateMoveType == ANIMATION_TYPE_HINT)) || m_tutorMoving;
	}
	
	public boolean isHumanPieceMove() { 	// But can be a question.
		return !isGameOver() && !isAIMove();
	}
     
	public boolean isHumanPlayer(int playerIdx)
	{
		if (m_playerType[playerIdx] != PLAYER_CPU)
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
		return !isGameOver() && ((eng_getGameStage() == EPC_DrawOffer) || (eng_getGameStage() == EPC_ResignOffer));
	}

	public boolean isSinglePlayerGame() {
		return (m_playerType[0] + m_playerType[1]) == 1;
	}

	public boolean isTutorThinkingInProgress() {
		return (m_aiThinking && isHumanPieceMove() && (m_animateMoveType == ANIMATION_TYPE_HINT) && (m_hintType == 1));
	}
	
	public boolean isTwoPlayerGame() {
		return (m_playerType[0] + m_playerType[1]) == 0;
	}

	public boolean lastMoveWasAHint() {
		return (m_animateMoveType == ANIMATION_TYPE_HINT);
	}

	// Each move is stored as three characters: from square, to square and piece, each offset by 35.
	public boolean loadMultiplayerMatchFromString(String moveList) 
	{
		// TODO : It might be a bit more polite to set this back to starting position and move list on fail.

		setUpNewGame();
		
		if (moveList == null)
			return true;
		
		if (moveList.length() <= 1)
			return true;
		
		m_animateMoveInfo = new int[16]; 
 
		int moves = moveList.length() / 3;
		
		for (int count = 0; count < moves; count++)
		{
			int m = count * 3;
			
			int  sq1 = (moveList.charAt(m + 0) - 35) + 21;
			int  sq2 = (moveList.charAt(m + 1) - 35) + 21;
			int pieceTo =  moveList.charAt(m + 2) - 35;
			
			eng_getPieceOnBoard(sq1);
			
			if (pieceTo == KResign)
			{
				m_animateMoveInfo[0] = 0;
				m_animateMoveInfo[1] = 0;
				m_animateMoveInfo[2] = KResign;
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
	    			if (importantSquares[count].posY + importantSquares[count].floaterShiftY > bottomSquarePos)
	    			{
	    				
	    				lowLevelPiecesEnds = count;
	    				break;
	    			}
	    		}
	    		              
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
		    		
		    		double minDist = (pieceImages_3d_01_piece_width[m3d_TargetSquare.floaterTypeID] * m3d_TargetSquare.sizeX + pieceImages_3d_01_piece_width[bottomSquare.floaterTypeID] * m3d_TargetSquare.sizeX) / 2.0;
		    		
		    		if (sizeTest < minDist)
		    		{
		    			m3d_TargetSquare.floaterShiftX = (short) ((sizeTest - minDist) * cos_theta);
		    			m3d_TargetSquare.floaterShiftY = (short) ((sizeTest - minDist) * sin_theta);
		    			
		    			m3d_TargetSquare_Alpha = (sizeTest / minDist);
		    		}
	    		}
	    	}
	    		
			drawOverlays(canvas, 0, importantSquares.length);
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
 		
		if (isGameOver() || m_boardLocked || m_inactiveBoard)
			return true;
		
		// A pending question is handled by the activity.
		if (isHumanPieceMove())
			if (eng_getGameStage() == EPC_DrawOffer)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
				return false;
			}
			else
				if (eng_getGameStage() == EPC_ResignOffer)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
					return false;
				}
		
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
	    						int choosePromo = m_animateMoveInfo[2] != m_animateMoveInfo[3] ? 1 : 0;
								m_animateMoveType = ANIMATION_TYPE_STANDARD;
								mHighlightedID = -1;
								// Move time in whole seconds, at least 1.
								m_animateMoveInfo[3] = (((int) mTimeIntoMove) + 999) / 1000;
								if (m_animateMoveInfo[3] < 1)
									m_animateMoveInfo[3] = 1;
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

								if (choosePromo == 0)
								{
		    						setupMoveAnim(true);
								}
								else
								{
									mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION));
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
			setFocusable(false);		// Demo and inactive boards take no key input.
		}
	}
	
	public void pausingGame()
	{
		if (isAIMove() == false)
			m_gameElapsedTimeHangover = (int) mTimeIntoMove;
	}

    public boolean playAIMove(boolean addHumanControlledPlayerPromotion) {
        isMultiplayerViewOnlyMove = false;

        if (addHumanControlledPlayerPromotion==false) {
            m_animateMoveInfo = eng_getMoveData(-1);
        }
        else {
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            isMultiplayerViewOnlyMove = true;
        }

        if (m_animateMoveInfo[0] != -1 && m_animateMoveInfo[1] != -1) {
            m_animateMoveInfo[2] = m_animateMoveInfo[3];

            m_animateMoveInfo[3] = ((int)mTimeIntoMove+999) / 1000; // rounding-up
            if (m_animateMoveInfo[3]<1)
                m_animateMoveInfo[3] = 1;

            int moveScore = m_animateMoveInfo[5];

            m_animateMoveInfo[4] = m_animateMoveInfo[8];
            m_animateMoveInfo[5] = m_animateMoveInfo[9];
            m_animateMoveInfo[6] = m_animateMoveInfo[10];
            m_animateMoveInfo[7] = m_animateMoveInfo[11];
            m_animateMoveInfo[8] = m_animateMoveInfo[12];

            m_animateMoveInfo[9] = m_animateMoveInfo[13];
            m_animateMoveInfo[10] = m_animateMoveInfo[14];
            m_animateMoveInfo[11] = moveScore;

            if (m_animateMoveType == ANIMATION_TYPE_HINT) {      // make sure to cancel animation if a hint was requested
                m_hintSquare1 = m_animateMoveInfo[0];
                m_hintSquare2 = m_animateMoveInfo[1];
                AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.stop();
                    m_thinkingAnim.setVisibility(View.INVISIBLE);
                }

                frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.stop();
                    m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
                }

                if (m_hintType == 1) {
                    GridSquareBase h1Square = null;

                    for (int j=1;j<9;j++)
                        for (int i=2;i<10;i++)
                        {
                            int squareID = i * 10 + j;
                            if (squareID == m_hintSquare1) {
                                h1Square = getSquare(squareID);
                            }
                        }
                    if (h1Square != null && m_thinkingAnim_Teach != null) {
                        short size = h1Square.sizeX;

                        if (isTwoPlayerGame() && eng_getCurrentPlayer() == 1 && (m_flippedPiecesMode == 2 || m_flippedPiecesMode == 3) && !m_3d) {
                            m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2_u);
                        }
                        else
                        {
                            m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2);
                        }

                        AnimationDrawable frameAnimation2 = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
                        if (frameAnimation2 != null)
                        {
                            frameAnimation2.stop();
                            frameAnimation2.start();
                        }

                        AnimationSet s = new AnimationSet(true);

                        Animation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, size, size);
                        animation.setStartTime(0);
                        animation.setStartOffset(0);
                        animation.setDuration(1000);
                        animation.setFillAfter(false);

                        s.addAnimation(animation);

                        animation = new TranslateAnimation(
                                Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, h1Square.posX - mControlWidth / 2 + size / 2,
                                Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, h1Square.posY - mControlHeight / 2 + size / 2);

                        animation.setStartTime(0);
                        animation.setStartOffset(0);
                        animation.setRepeatMode(0);
                        animation.setDuration(1000);
                        animation.setFillAfter(false);
                        s.addAnimation(animation);

                        animation = new TranslateAnimation(
                                Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, 0.0f);
                        animation.setRepeatMode(0);
                        animation.setStartOffset(1000);
                        animation.setDuration(1000);
                        animation.setFillAfter(false);

                        s.addAnimation(animation);

                        animation = new AlphaAnimation(0.6f, 1.0f);
                        animation.setRepeatMode(0);
                        animation.setStartOffset(0);
                        animation.setDuration(1000);
                        animation.setFillAfter(false);

                        s.addAnimation(animation);

                        animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setRepeatMode(0);
                        animation.setStartOffset(1500);
                        animation.setDuration(500);
                        animation.setFillAfter(false);

                        s.addAnimation(animation);
                        s.setAnimationListener(animationListener);
                        m_thinkingAnim_Teach.startAnimation(s);
                        m_tutorMoving = true;
                    }
                    else
                    {
                        clearTeacherAnim();
                    }
                }
            }
            else {
                stopTimer();
            }

            if (m_animateMoveType == ANIMATION_TYPE_HINT && m_hintType == 1) {
                refreshBoardState(false);

                if (m_3d)
                    loadBaseImage(m_hintSquare1, R.drawable.highlight_hint_3d_01, Bitmap.Config.ARGB_4444);
                else
                    loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
            } else {
                if (m_animateMoveType == ANIMATION_TYPE_HINT || isDemo()) {

                    if (m_animateMoveInfo[5] == 1 || m_animateMoveInfo[6] == 1 || m_animateMoveInfo[7] == 1 || m_animateMoveInfo[8] == 1 || m_animateMoveInfo[9] == 1) {
                        Log.e("AI", "******** ERROR with Hint/Demo *********");

                        return true;
                    }
                }

                if (m_animateMoveInfo[5] > 0) {
                    // draw offered
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
                    eng_playUserMove(m_animateMoveInfo);

                    m_gameTestGameState = eng_testGameState();
                    refreshBoardState(false);

                } else if (m_animateMoveInfo[6] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
                    eng_playUserMove(m_animateMoveInfo);

                    m_gameTestGameState = eng_testGameState();
                    refreshBoardState(false);

                } else if (m_animateMoveInfo[7] > 0) {
                    setupMoveAnim(false);
                } else if (m_animateMoveInfo[8] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_ACCEPTS));

                    eng_playUserMove(m_animateMoveInfo);
                    m_gameTestGameState = eng_testGameState();
                    if (isGameOver()) {
                        m_gameCompleted = eng_testTimerState();
                        refreshBoardState(false);
                    }
                } else if (m_animateMoveInfo[9] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_REJECTS));

                    eng_playUserMove(m_animateMoveInfo);
                    m_gameTestGameState = eng_testGameState();
                    refreshBoardState(false);
                } else {    // normal move...
                    setupMoveAnim(false);

                }
            }
            return true;
        }
        return false;
    }

    public void playUserAcceptMove() {

        if (isHumanPieceMove()) {
            m_animateMoveInfo = new int[16];

            m_animateMoveInfo[5] = 0;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            m_animateMoveInfo[8] = 1;
            m_animateMoveInfo[9] = 0;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                m_gameTestGameState = eng_testGameState();

                if (isGameOver()) {
                    m_gameCompleted = eng_testTimerState();
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
                    refreshBoardState(false);
                }
            }
        }
    }

    public void playUserOfferDrawMove() {
        if (isHumanPieceMove()) {
            m_animateMoveInfo = new int[16];

            m_animateMoveInfo[5] = 1;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            m_animateMoveInfo[8] = 0;
            m_animateMoveInfo[9] = 0;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));

            }
        }
    }

    public void playUserPromotionMove(int srcID, int destID, int animatePieceType, int promotionBox) {
        int[] moveData = new int[9];
        moveData[0] = srcID;
        moveData[1] = destID;
        moveData[2] = animatePieceType;
        moveData[3] = promotionBox;

        boolean found = false;
        m_currentLegalMoveCount = eng_generateLegalMoves();

        for (int i = 0; i < m_currentLegalMoveCount; i++) {
            m_animateMoveInfo = eng_getMoveData(i);

            if (m_animateMoveInfo[0] == moveData[0] &&
                    m_animateMoveInfo[1] == moveData[1] &&
                    m_animateMoveInfo[3] == moveData[2])
            {
                m_animateMoveInfo[2] = moveData[2];    // update piece in move data
                m_animateMoveType = ANIMATION_TYPE_STANDARD;      // user move - not hint
                mHighlightedID = -1;

                m_animateMoveInfo[3] = ((int)mTimeIntoMove+999) / 1000; // rounding-up
                if (m_animateMoveInfo[3]<1)
                    m_animateMoveInfo[3] = 1;

                m_animateMoveInfo[4] = 0;
                m_animateMoveInfo[5] = 0;
                m_animateMoveInfo[6] = 0;
                m_animateMoveInfo[7] = 0;
                m_animateMoveInfo[8] = 0;
                m_animateMoveInfo[9] = 0;
                m_animateMoveInfo[10] = eng_getCurrentPlayer();
                m_animateMoveInfo[11] = 0;

                found = true;
                break;
            }
        }

        if (found) {
            if (m_ProMode != 1 || m_confirmMoves == false) {
                stopTimer();
            }

            setupMoveAnim(true);

        }
    }

    public void playUserRejectMove() {
        if (isHumanPieceMove()) {
            m_animateMoveInfo = new int[16];

            m_animateMoveInfo[5] = 0;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            m_animateMoveInfo[8] = 0;
            m_animateMoveInfo[9] = 1;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));

            }
        }
    }

    public void playUserResignMove() {
        if (isHumanPieceMove()) {
            m_animateMoveInfo = new int[16];

            m_animateMoveInfo[2] = KResign;

            m_animateMoveInfo[5] = 0;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            m_animateMoveInfo[8] = 0;
            m_animateMoveInfo[9] = 0;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED));
                m_gameTestGameState = eng_testGameState();

                if (isGameOver()) {
                    m_gameCompleted = eng_testTimerState();
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
                    refreshBoardState(false);
                }
            }
        }
    }

    @Override
    public void postAnimationRefreshBoardState(boolean isPromotion) {
        if (!m_moveNeedsConfirming)         // normal move
        {
            refreshBoardState(isPromotion);
        }
    }

    @Override
    public void postRefreshGridPositionsSpecific(int xDim, int yDim) {
        if (m_thinkingAnim_Teach != null) {
            GridSquareBase aSquare = getSquare(55);
            short squareSize = aSquare.sizeX;

            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(squareSize * 4, squareSize * 4, Gravity.CENTER);
            m_thinkingAnim_Teach.setLayoutParams(parms);
        }
    }

    public boolean reInitViewMidGame(ImageView[] takenArray1, ImageView[] takenArray2,
                                     ImageView check1, ImageView check2,
                                     TextView timerText1, TextView timerText2,
                                     TextView messageText1, TextView messageText2,
                                     LinearLayout info1, LinearLayout info2,
                                     Button confirmMove1, Button confirmMove2,
                                     boolean flippedBoard, boolean reDrawGrid, boolean clearViews) {
        if (clearViews) {
            m_takenArray1 = null;
            m_takenArray2 = null;

            m_info1 = null;
            m_info2 = null;
        } else {
            m_takenArray1 = takenArray1;
            m_takenArray2 = takenArray2;

            m_info1 = info1;
            m_info2 = info2;
        }

        m_confirm1 = confirmMove1;
        m_confirm2 = confirmMove2;
        m_timerText1 = timerText1;
        m_timerText2 = timerText2;

        m_check1 = check1;
        m_check2 = check2;
        m_messageText1 = messageText1;
        m_messageText2 = messageText2;
        m_flippedBoard = flippedBoard;

        if (m_3d)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
        else if (m_hdBoards)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        else
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);

        if (reDrawGrid) {
            refreshGridPositions(mControlWidth, mControlHeight);
            refreshBoardState(false);
        }
        return true;
    }

    public boolean reInitViewMidGame_ForVisualsScreen(boolean flippedBoard) {
        m_flippedBoard = flippedBoard;

        if (m_3d)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
        else if (m_hdBoards)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        else
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);

        refreshGridPositions(mControlWidth, mControlHeight);
        refreshBoardState(false);

        return true;
    }




	@Override
	public void refreshBoardState(boolean aAnimate)
	{

		int takenPieceCode = 0;


		clearGridSquareTempData();
		m3d_TargetSquare = null;
		m3d_TargetSquare_Alpha = 255.0;


		if(m_3d)
		{
			if(m_boardType == 0)
			{
				loadBackgroundImage(R.drawable.board_3d_01);
			}
			else if(m_boardType == 1)
			{
				loadBackgroundImage(R.drawable.board_3d_02);
			}
			else if(m_boardType == 2)
			{
				loadBackgroundImage(R.drawable.board_3d_03);
			}
			else
			{
				loadBackgroundImage(R.drawable.board_3d_04);
			}


			// Board shadow is always set in 3D
			loadFloaterImage(11, R.drawable.board_3d_shadow, (short)0, Bitmap.Config.ARGB_4444); 
		}
		else
		{


			if(m_boardType == 0)
			{
				loadBackgroundImage(R.drawable.board_alt);
			}
			else if(m_boardType == 1)
			{
				loadBackgroundImage(R.drawable.board);
			}
			else if(m_boardType == 2)
			{
				loadBackgroundImage(R.drawable.board_bw);
			}
			else if(m_boardType == 3)
			{
				loadBackgroundImage(R.drawable.board_04);
			}
			else if(m_boardType == 4)
			{
				loadBackgroundImage(R.drawable.board_05);
			}
			else if(m_boardType == 5)
			{
				loadBackgroundImage(R.drawable.board_06);
			}
			else if(m_boardType == 6)
			{
				loadBackgroundImage(R.drawable.board_07);
			}
			else if(m_boardType == 7)
			{
				loadBackgroundImage(R.drawable.board_08);
			}
			else if(m_boardType == 8)
			{
				loadBackgroundImage(R.drawable.board_09);
			}
			else if(m_boardType == 9)
			{
				loadBackgroundImage(R.drawable.board_10);
			}
			else if(m_boardType == 10)
			{
				loadBackgroundImage(R.drawable.board_11);
			}
			else if(m_boardType == 11)
			{
				loadBackgroundImage(R.drawable.board_12);
			}
			else
			{
				loadBackgroundImage(R.drawable.board_13);
			}
		}


		int lCurrentPlayer = eng_getCurrentPlayer();
		if(m_moveNeedsConfirming)
		{
			lCurrentPlayer = 1 - lCurrentPlayer;
		}

		m_currentLegalMoveCount = eng_generateLegalMoves();



		int lCurrentMoveInHistory = eng_getCurrentMoveInHistory();

		mLastMoveSquare1 = -1;
		mLastMoveSquare2 = -1;


		if(lCurrentMoveInHistory > 0)
		{
			int lHistoryPos = eng_getPreviousPieceMoveInHistory(lCurrentMoveInHistory);

			if(lHistoryPos >= 0 && (!isDemo()) && (m_showAids_2 || m_inactiveBoard)) // last move also shown if the board is inactive
			{
				int [] lMove = eng_getMoveFromHistory(lHistoryPos);
				mLastMoveSquare1 = lMove[0];
				mLastMoveSquare2 = lMove[1];
				if(lMove[3] == KResign)
				{
					// moves flagged this way are never highlighted as the last move
					mLastMoveSquare1 = -1;
					mLastMoveSquare2 = -1;
				}
			}
		}


		int [] pieceImages = getPieceImages();


		int [] reflectionBitmaps = null;

		int [] shadowBitmaps = null;


		if(m_3d)
		{
			if(m_pieceType == 0)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_01_reflect_blurred : pieceImages_3d_01_reflect;

				shadowBitmaps = pieceImages_3d_01_shadow;
			}
			else if(m_pieceType == 1)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_02_reflect_blurred : pieceImages_3d_02_reflect;
				shadowBitmaps = pieceImages_3d_02_shadow;
			}
			else if(m_pieceType == 2)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_03_reflect_blurred : pieceImages_3d_03_reflect;
				shadowBitmaps = pieceImages_3d_03_shadow;
			}
			else if(m_pieceType == 3)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_04_reflect_blurred : pieceImages_3d_04_reflect;
				shadowBitmaps = pieceImages_3d_04_shadow;
			}

			else if(m_pieceType == 4)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_05_reflect_blurred : pieceImages_3d_05_reflect;
				shadowBitmaps = pieceImages_3d_05_shadow;

			}
			else if(m_pieceType == 5)
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_06_reflect_blurred : pieceImages_3d_06_reflect;
				shadowBitmaps = pieceImages_3d_06_shadow;
			}
			else
			{
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_07_reflect_blurred : pieceImages_3d_07_reflect;
				shadowBitmaps = pieceImages_3d_07_shadow;
			}
		}





		for (int v = 1; v <= 8; v++)
		{
			for (int h = 2; h <= 9; h++)
			{

				int lPos = (h * 10) + v;
				int lPiece = eng_getPieceOnBoard(lPos);


				// The third parameter: this is the ID of something that we can later uniquely identify.

				// Pieces:


				if(lPiece != KEmpty)
				{

					GridSquareBase lBase;
					if(m_3d)
					{

						// reflection	
						{
							int lReflectionImage = reflectionBitmaps[lPiece];

							lBase = loadFloaterImage(lPos, lReflectionImage, (short)lPiece, Bitmap.Config.ARGB_4444); 
							mReflectionBitmaps[lBase.floaterTypeID] = lBase.floaterImageID;
						}


						// shadow
						{

							int lShadowImage = shadowBitmaps[lPiece];

							lBase = loadFloaterImage(lPos, lShadowImage, (short)lPiece, Bitmap.Config.ARGB_4444); 
							mShadowBitmaps[lBase.floaterTypeID] = lBase.floaterImageID;
						}


					}


					int lPiece_ImageResource = pieceImages[lPiece];


					lBase = loadFloaterImage(lPos, lPiece_ImageResource, (short)lPiece, Bitmap.Config.ARGB_8888); 
					if(lBase != null)
					{
						lBase.floaterRotation_Fixed = 0.0f;
						if(isTwoPlayerGame() && (!m_3d) )
						{
							if ((lCurrentPlayer == 1)&&(m_flippedPiecesMode == 3)) 
							{
								lBase.floaterRotation_Fixed = 180.0f;
							}
							else if (((lPiece % 2) == 1)&&(m_flippedPiecesMode == 2))
							{
								lBase.floaterRotation_Fixed = 180.0f;	
							}
						}
					}

				}


				// Highlighting

				if(showThreatenedPieces())
				{
					{
						if (eng_getThreatenedPiece(lPos) > 0)
						{
							if(m_3d)
							{
								loadHighlightImage(lPos, R.drawable.highlight_attack_3d_01);
							}
							else
							{
								loadHighlightImage(lPos, R.drawable.highlight_attack);
							}
						}
					}
				}


				if ((lPos == m_hintSquare1)||((lPos == m_hintSquare2)&&(m_hintType != 1)))                                                          
				{
					if(m_3d)
					{
						loadBaseImage(lPos, R.drawable.highlight_hint_3d_01, Bitmap.Config.ARGB_4444);
					}
					else
					{
						loadBaseImage(lPos, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
					}

				}

				else if((lPos == mLastMoveSquare1) || (lPos == mLastMoveSquare2) )
				{
					{
						if(m_3d)
						{
							loadBaseImage(lPos, R.drawable.highlight_last_3d_01, Bitmap.Config.ARGB_8888);
						}
						else
						{
							loadBaseImage(lPos, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
						}


					}
				}

				else
				{
					{
						loadBaseImage(lPos,-1, Bitmap.Config.ARGB_8888); // clear grid baseimage
					}

				}


				// Coords


				if(m_coords && (!isDemo()))
				{
					int numbersV = -1;
					int lettersH = -1;

					if(m_flippedBoard)
					{
						numbersV = 1;
						lettersH = 2; 
					}
					else
					{
						numbersV = 8;
						lettersH = 9;
					}


					if (v == numbersV && h == lettersH) 
					{
						int lCornerLabel_ImageResource = R.drawable.coords_a8;
						if(m_flippedBoard)
						{
							lCornerLabel_ImageResource = R.drawable.coords_h1;
						}
						loadOverlayImage(lPos, lCornerLabel_ImageResource, Bitmap.Config.ARGB_4444);
					}
					else 
					{
						if (v == numbersV)
						{
							loadOverlayImage(lPos, coords_Number[h-2], Bitmap.Config.ARGB_4444);
						}


						if (h == lettersH) 
						{
							loadOverlayImage(lPos, coords_Letter[8-v], Bitmap.Config.ARGB_4444); 
						}
					}


				}

			}    
		}



		if(m_takenArray1 != null && m_takenArray2 != null)
		{


			for(int i = 0; i < 15; i++)
			{
				m_takenArray1[i].setImageDrawable(null);
				m_takenArray2[i].setImageDrawable(null);

			}


			int l_TakenArray2_Index = 0;
			// takenPieceCode starts at 0 and steps by 2, so codes 0,2,..,10 fill m_takenArray2. The
			// capture count is re-read on every inner iteration.
			for (int y=0; y<6; y++)
			{
				// even piece codes
				for (int x = 0; x < eng_getPiecesCaptured(takenPieceCode); x++)
				{
					m_takenArray2[l_TakenArray2_Index].setImageResource(pieceImages[takenPieceCode]);
					l_TakenArray2_Index++;
				}
				takenPieceCode += 2;
			}

			takenPieceCode = 1;
			int l_TakenArray1_Index = 0;
			for (int y=0; y<6; y++)
			{
				// odd piece codes
				for (int x = 0; x < eng_getPiecesCaptured(takenPieceCode); x++)
				{ 
					m_takenArray1[l_TakenArray1_Index].setImageResource(pieceImages[takenPieceCode]);
					l_TakenArray1_Index++;
				}
				takenPieceCode += 2;
			}



		}



		if(m_check1 != null && m_check2 != null)
		{

			m_check1.setVisibility(View.INVISIBLE);
			m_check2.setVisibility(View.INVISIBLE);
			if (eng_getInCheck() && (!isGameOver()))
			{

				if(eng_getCurrentPlayer() == 0)
				{
					m_check1.setImageResource(R.drawable.check);
					m_check1.setVisibility(View.VISIBLE);
				}
				else
				{
					m_check2.setImageResource(R.drawable.check);
					m_check2.setVisibility(View.VISIBLE);
				}


			}


		}



		if(m_info1 != null && m_info2 != null)
		{

			if(lCurrentPlayer == 0)
			{
				m_info1.setBackgroundDrawable(null);
				if(mControlWidth > mControlHeight)
				{
					m_info2.setBackgroundResource(R.drawable.player_info_overlay_landscape); // use a different overlay here depending on if we're in landscape mode!!
				}
				else
				{
					m_info2.setBackgroundResource(R.drawable.player_info_overlay);  
				}
			}
			else
			{
				m_info2.setBackgroundDrawable(null);
				if(mControlWidth > mControlHeight)
				{
					m_info1.setBackgroundResource(R.drawable.player_info_overlay_landscape);  
				}
				else
				{
					m_info1.setBackgroundResource(R.drawable.player_info_overlay);  
				}
			}


		}



		if(m_AIHappyFace != null)
		{
			int v = eng_isCpuHappy(getCPUPlayer());

			int r = R.drawable.cpu_smiley_07; // default
			switch(v)
			{
			case -6:
				r = R.drawable.cpu_smiley_01;
				break;
			case -5:
				r = R.drawable.cpu_smiley_02;
				break;
			case -4:
				r = R.drawable.cpu_smiley_03;
				break;
			case -3:
				r = R.drawable.cpu_smiley_04;
				break;
			case -2:
				r = R.drawable.cpu_smiley_05;
				break;
			case -1:
				r = R.drawable.cpu_smiley_06;
				break;
			case 0:
				r = R.drawable.cpu_smiley_07;
				break;
			case 1:
				r = R.drawable.cpu_smiley_08;
				break;
			case 2:
				r = R.drawable.cpu_smiley_09;
				break;
			case 3:
				r = R.drawable.cpu_smiley_10;
				break;
			case 4:
				r = R.drawable.cpu_smiley_11;
				break;
			case 5:
				r = R.drawable.cpu_smiley_12;
				break;
			case 6:
				r = R.drawable.cpu_smiley_13;
				break;



			}

			m_AIHappyFace.setImageResource(r);

		}



		if(m_opening1 != null)
		{


			if(m_openingsOn && m_finishedAnimating) //  once the board has finished animating, we can show text
			{
				m_opening1.setText(" ");
				m_opening1.setVisibility(View.VISIBLE);

				byte [] openingBytes = eng_getOpening();
				int length = eng_getCharacterCount();
				String openingName = null;
				// A zero first byte means no opening name, so openingName stays null and the view is
				// hidden. length must not exceed the array size.
				if(openingBytes[0] != 0)
				{

					try {
						openingName = new String(openingBytes, 0, length, "UTF-8");
					} catch (UnsupportedEncodingException e) {

						// UTF-8 is always supported by Java, so this path leaves openingName null and
						// hides the text.
						e.printStackTrace();
					}
				}
				if(openingName != null)
				{
					m_opening1.setText(openingName);

					if(m_info1 != null) // only show backgrounds if we've got info overlays too
					{

						if(lCurrentPlayer == 0)
						{
							m_opening1.setBackgroundResource(R.drawable.openings_bg);
						}
						else
						{
							m_opening1.setBackgroundResource(R.drawable.openings_bg_dark);
						}

					}
				}
				else
				{
					m_opening1.setVisibility(View.INVISIBLE);
				}


			}
			else
			{
				int visibility = View.INVISIBLE;
				if(!m_openingsOn)
				{
					visibility = View.GONE;
				}

				m_opening1.setVisibility(visibility);
			}


		}



		if(viewAccessMode == 0 && (!aAnimate))
		{
			if(!isBoardLocked() && !isAIMove())
			{
				if(mHighlightedID != -1)
				{
					setupLegalSquaresAnim();
				}

			}
		}



		updateTimerText(true);



		if(m_menuButton != null)
		{
			if(isGameOver())
			{
				m_menuButton.setVisibility(View.INVISIBLE);
				m_endGameButton.setVisibility(View.VISIBLE);
			}
			else
			{
				m_menuButton.setVisibility(View.VISIBLE);
				m_endGameButton.setVisibility(View.INVISIBLE);
			}

		}


		if(m_confirm1 != null)
		{
			m_confirm1.setAnimation(null);
			m_confirm2.setAnimation(null);

			m_confirm1.setVisibility(INVISIBLE);
			m_confirm2.setVisibility(INVISIBLE);
		}


		if(m_messageText1 != null)
		{
			m_messageText1.setVisibility(INVISIBLE);
			m_messageText2.setVisibility(INVISIBLE);
		}



		if(m_undoButton != null)
		{
			if(m_ProMode == 1) // pro mode
			{
				if(m_confirmMoves && m_moveNeedsConfirming && (!isGameOver()))
				{
					// A move is waiting for confirmation: show the matching confirm button.

					Button lActiveConfirm = m_confirm1;

					if(isTwoPlayerGame())
					{
						if(m_flippedPiecesMode == 1 && lCurrentPlayer != 0)
						{
							lActiveConfirm = m_confirm2;
						}
					}
					else
					{
						if(lCurrentPlayer != 0)
						{
							lActiveConfirm = m_confirm2;
						}
					}


					lActiveConfirm.setVisibility(VISIBLE);
					lActiveConfirm.setEnabled(true);



					AnimationSet set = new AnimationSet(true);

					Animation lAim;

					if(m_flippedPiecesMode >= 2 && isTwoPlayerGame() && lCurrentPlayer != 0 && (!m_3d)) // flipped pieces: the confirm button is shown upside down
					{
						lAim = new RotateAnimation(180.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					}
					else
					{
						// reset to zero degrees rotation if we're entering from the other state.
						lAim = new RotateAnimation(0.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					}


					lAim.setDuration(1000);

					lAim.setRepeatCount(0);
					lAim.setRepeatMode(Animation.REVERSE);
					lAim.setFillAfter(true);
					set.addAnimation(lAim);


					lAim = new ScaleAnimation(1.0f, 0.9f, 1.0f,0.90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					lAim.setDuration(600);
					lAim.setStartTime(0);
					lAim.setStartOffset(0);
					lAim.setFillBefore(false);
					lAim.setFillAfter(false);
					lAim.setRepeatCount(-1);
					lAim.setRepeatMode(Animation.REVERSE);
					set.addAnimation(lAim);


					lActiveConfirm.startAnimation(set);

					m_undoButton.setImageResource(R.drawable.src_undo);


					m_undoButton.setVisibility(VISIBLE);
					m_undoButton.setEnabled(true);
				}
				else
				{
					m_undoButton.setImageResource(R.drawable.button_ingame_pro);

					m_undoButton.setVisibility(VISIBLE);
					m_undoButton.setEnabled(true);


				}

			}
			else
			{

				// for multiplayer, undo is always hidden

				if(m_isMultiplayerMatch)
				{
					m_undoButton.setVisibility(INVISIBLE);
					m_undoButton.setEnabled(false);

				}
				else
				{
					m_undoButton.setImageResource(R.drawable.src_undo);

					boolean lShowUndoButton = false;

					{
						if(viewAccessMode == 0 && lCurrentMoveInHistory > 0 && (!m_hideUndo))
						{
							lShowUndoButton = true;
						}
					}

					int visibility = lShowUndoButton ? View.VISIBLE : View.INVISIBLE;
					m_undoButton.setVisibility(visibility);
					m_undoButton.setEnabled(lShowUndoButton);

				}
			}



		}



		// 3D perspective scaling values, derived from the back and front rows of the grid.

		GridSquareBase[][] gridDefinition = this.gridDefinition;
		m3d_SquareHeightBack = (float)gridDefinition[1][1].sizeY;
		m3d_SquareWidthBack = (float)gridDefinition[1][1].sizeX;
		m3d_SquareHeightFront = (float)gridDefinition[8][8].sizeY;
		m3d_YBack = (float)gridDefinition[1][1].posY;
		m3d_YFront = (float)gridDefinition[8][8].posY;


		m3d_ScaleNeededForBack = m3d_SquareHeightBack / (float)m3d_PieceBitmapHeight;
		m3d_ScaleNeededForFront = m3d_SquareHeightFront / (float)m3d_PieceBitmapHeight;
		m3d_YDiff = gridDefinition[8][8].posY - gridDefinition[1][1].posY;

		m3d_YShiftScaler_Piece = 0.01f;

		m3d_ScaleDiff_Bitmap = m3d_ScaleNeededForFront - m3d_ScaleNeededForBack;
		m3d_ScaleDiff_Square = (m3d_SquareHeightFront / m3d_SquareHeightBack) - 1.0f;

		m3d_AspectDiff = 0.25f;
		m3d_ScalePerY_Bipmap = m3d_ScaleDiff_Bitmap / m3d_YDiff;
		m3d_ScalePerY_Square = m3d_ScaleDiff_Square / m3d_YDiff;
		m3d_AspectPerY = m3d_AspectDiff / m3d_YDiff;

		m3d_DefaultShadowShift_yChange = 0.0;


		invalidate();

	}
	

    //===============================================================================================
    //
    //
    //
    //-----------------------------------------------------------------------------------------------
    @Override
    public void	refreshGridPositions( int width, int height )
    {
    	if (!m_3d)
    	{
    		super.refreshGridPositions(width, height);
    		return;
    	}
    	
    	if (width<=0 || height<=0)
    		return;
    	
    	clearAllBitmaps();
    	
		float fitWidth = width;
		float largestRatio = 1.125f;	//default assuming square background
		if (width>height)
			largestRatio = 1.2162162f;
		
		if (fitWidth/(float)height > largestRatio)
		{
			//limit the width used for scaling to the allowed aspect ratio
			fitWidth = (float)height * largestRatio;
		}
		
		//get boxes where (i) their ratio is defined, but also (ii) their size relative to each other ESTATE.
		int i, j;
		int widthTot = 0;
		int heightTot = 0;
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
		
        mLargestSquare = gridDefinition[8][8];
        
		float lineY = 0;
		if (width>height) 
		{
			theY = height/2 - mGridHeight/2;
		}
		else
		{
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
			backSquared.sizeX = (short)(mGridHeight * 251 / 740);
			backSquared.posX = gridDefinition[8][8].posX;
			backSquared.posY = gridDefinition[0][0].posY;
		}			
		postRefreshGridPositionsSpecific(width, height);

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
		if (m_moveNeedsConfirming)
		{
			m_moveNeedsConfirming = false;
			refreshBoardState(false);
			return; 	//only cancel the unconfirmed move
		}
		
		boolean gotMove = false;
		
		if (viewAccessMode==0 && eng_getCurrentMoveInHistory() > 0)
			gotMove = true;
		
		if (gotMove)
		{
			m_gameCompleted = 0;
			mHighlightedID = -1;
			m_hintSquare1 = m_hintSquare2 = -1;
			m_gameElapsedTimeHangover = 0;
			if (m_aiThinking)
				eng_generateAIMove_Abandon();
			m_tutorMoving = false;
			mPieceSelected = false;
			m_abandonSearch = true;
			stopTimer();
			
			resetDpadSelection();
			
			boolean done = false;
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
		if (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo())
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage( MESSAGE_CHESS_FINISH_GAME ));
		if (isGameOver() || m_boardLocked || m_inactiveBoard)
			return false;
		
		if (m_moveNeedsConfirming)
		{
			return false;
		}
		
		
		if (isHumanPieceMove())
		{
			if (eng_getGameStage()==EPC_DrawOffer)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage( MESSAGE_CHESS_CPU_OFFERS_DRAW ));
				return false;
			}
			else if (eng_getGameStage()==EPC_ResignOffer)
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage( MESSAGE_CHESS_CPU_OFFERS_RESIGN ));
				return false;
			}
		}
		
		
		
		if (isHintThinkingInProgress())
		{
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
					if (mHighlightedID == target.id)
					{
						//unselect
						mHighlightedID = -1;
						refreshBoardState(false);
						return true;
					}
					
					
					for (int i=0; i<m_currentLegalMoveCount; i++)
					{
						m_animateMoveInfo = eng_getMoveData(i);
						if (m_animateMoveInfo[0] == mHighlightedID && m_animateMoveInfo[1] == target.id && isAPieceMove_MOVE_DATA(m_animateMoveInfo) )
						{
							boolean choosePromo = m_animateMoveInfo[2]!=m_animateMoveInfo[3];
							m_animateMoveType = ANIMATION_TYPE_STANDARD;
							mHighlightedID = -1;
							
							
							//set the move time in seconds, at least 1
							m_animateMoveInfo[3] = ((int)mTimeIntoMove+999) / 1000;
							if (m_animateMoveInfo[3] < 1)
								m_animateMoveInfo[3] = 1;
							
							m_animateMoveInfo[4] = m_animateMoveInfo[8];
							m_animateMoveInfo[5] = m_animateMoveInfo[9];
							m_animateMoveInfo[6] = m_animateMoveInfo[10];
							m_animateMoveInfo[7] = m_animateMoveInfo[11]; 
							m_animateMoveInfo[8] = m_animateMoveInfo[12];
							m_animateMoveInfo[9] = m_animateMoveInfo[13]; 
							m_animateMoveInfo[10] = m_animateMoveInfo[14]; 
							m_animateMoveInfo[11] = 0;
							
							if (!(m_ProMode==1 && m_confirmMoves))
								stopTimer();
							if (!choosePromo)
								setupMoveAnim(true);		//player move
							else
							{
								mActivityHandler.sendMessage(mActivityHandler.obtainMessage( MESSAGE_CHESS_REQUEST_PROMOTION ));
							}
							 
							return true;
						}
					}
					
					//select piece
					int pieceType = eng_getPieceOnBoard(target.id);
					if (pieceType != KEmpty && pieceType%2 == eng_getCurrentPlayer())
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
					int pieceType = eng_getPieceOnBoard(target.id);
					if (pieceType!=KEmpty && pieceType%2 == eng_getCurrentPlayer())
					{
						mHighlightedID = target.id;
						
						refreshBoardState(false);
						return true;
					}
				}
			}
		}
		
		{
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
				

				//scale the time by strength
				mTargetThinkingTime = mTargetThinkingTime * cpuStrength / 30L;
			
				if (mTargetThinkingTime < 500)
					mTargetThinkingTime = 500;
			}
		}
		else
		{
			if (cpuType!=0 && cpuStrength >= 15)
				cpuStrength += (cpuStrength+50)/17;
			
			int thinkingTime = (cpuStrength*cpuStrength)/48;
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
		
		m_selectorX = 4;
		m_selectorY = 4;
	}
	
	public void setTextView(TextView tc1) {
	}
	
	
	public void setUpNewMatch (int activeSides, int AIstrength, int AIStyle, int AIType,
			int handicap, int whiteGameTime, int blackGameTime,
			int whiteMoveTime, int blackMoveTime, int gamePro, int gameID)
	{
		switch(activeSides)
		{
		case 1:
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		case 0:
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;
			break;
		case -1:
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			break;
		default:
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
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
		m_gameTimers[1] = blackGameTime * 60 * 1000;
		m_moveTimers[0] = whiteMoveTime * 1000;
		m_moveTimers[1] = blackMoveTime * 1000;
		
		m_ProMode = gamePro;
		
		m_GameID = gameID;
		m_StatsLogged = 0;
		
		m_moveNeedsConfirming = false;
		
		setUpNewGame();
	}
	
	public void setupLegalSquaresAnim() {
	    
		clearAllDraggingAndAnimation();
		
		if (isHumanPieceMove() == false) return;
		if(mHighlightedID == -1) return;
		
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		// loop over legal moves and find the ones with a source index == selected square
		
		int legalMovesChecked = 0;
		int safeMove = 0;
		if(m_currentLegalMoveCount > 0) {
			for(int i = 0; i < m_currentLegalMoveCount; i++) {
				
				m_animateMoveInfo = eng_getMoveData(i);
				
				if(m_animateMoveInfo[0] == mHighlightedID) {
					
					GridSquareBase square = getSquare(m_animateMoveInfo[1]);
					safeMove = m_animateMoveInfo[7] & 1;
					
					legalMovesChecked++;
					
					if(m_showAids_1){
						if(m_3d){
							{
								if(	m_ProMode != 1 && showDangerousMoves() && safeMove <= 0){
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
						if(	m_ProMode != 1 && showDangerousMoves() && safeMove <= 0)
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
						
						if(m_3d){
							if(	m_ProMode != 1 && showDangerousMoves() && safeMove <= 0)
							{
								if(square.floaterImageID==-1)
									loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_small_unsafe_smiley_3d_01, (short)-1, Bitmap.Config.ARGB_8888);
								else
									loadHighlightImage(m_animateMoveInfo[1], R.drawable.highlight_legal_unsafe_smiley_3d_01);
							}
						}
						else
						if(	m_ProMode != 1 && showDangerousMoves() && safeMove <= 0)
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
			
			for(int x = 1; x <= 8; x++){
				for(int y = 2; y <= 9; y++){
					int index = (y * 10) + x;
						
						boolean linkedPinTie = eng_getIsSquareLinkedPinTie(mHighlightedID, index);
						
						if(linkedPinTie){
							
							if(m_3d){
								loadHighlightImage(index, R.drawable.highlight_tied_piece_3d_01);
							}
							else
							loadHighlightImage(index, R.drawable.highlight_tied_piece);
							
							
						}

				}
			}
			
		}
		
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
		
		m_moveNeedsConfirming = false;
		
		GridSquareBase square = getSquare(m_animateMoveInfo[0]);
		
		if(square==null)
			return;
		
		int animFrames = getPieceAnimationFrames(m_animateMoveInfo[0], m_animateMoveInfo[1]);
		
        m3d_TargetSquare = getSquare(m_animateMoveInfo[1]);
        
		setupAnimation_Auto(m_animateMoveInfo[0], m_animateMoveInfo[1], square.floaterRotation_Fixed, square.floaterRotation_Fixed, animFrames, 15);
		if(m_3d && square.floaterTypeID!=2 && square.floaterTypeID!=3)
			this.mActivityHandler.sendMessageDelayed(
			        mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX_SLIDE), 300);
		else
			this.mActivityHandler.sendMessageDelayed(
				        mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX), animFrames * 15 - 120);
		
		if(isHumanMove && 	m_ProMode==1 && m_confirmMoves)
			m_moveNeedsConfirming = true;
	
		// a king (piece 10 or 11) moving two squares sideways is castling
		if(eng_getPieceOnBoard(m_animateMoveInfo[0])==10 || eng_getPieceOnBoard(m_animateMoveInfo[0])==11)
			if(m_animateMoveInfo[0]==m_animateMoveInfo[1] + 2 || m_animateMoveInfo[0]==m_animateMoveInfo[1] - 2)
				m_castlingMove = true;
	}
	
	public boolean showDangerousMoves() {
		return showThreatenedPieces() && m_showUnsafeMoves && m_showAids_1 && !m_isMultiplayerMatch;
	}
	
	public boolean showThreatenedPieces() {
		return (m_showThreats && isHumanPieceMove() && m_ProMode == 0 && !m_isMultiplayerMatch)
				|| (m_dangerMultiplayer && isHumanPieceMove() && m_isMultiplayerMatch);
	}
	
	public void updateInGameIndicators(boolean refreshBottomIndicators) {
	}
	
	public void startTimer(long timeIntoMove) {
		if(isGameOver())
		{
			return;
		}
		
    	this.mStartTime = SystemClock.uptimeMillis();
    	mTimeIntoMove = timeIntoMove;
    	
    	if(mTimerHandler!=null && mUpdateTimeTask != null)
    	{	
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
			if(gameOverState == EGameDraw50Move || gameOverState == EGameDrawAgreed || gameOverState == EGameDrawNoEnoughPieces || gameOverState == EGameDrawRepeat
					|| gameOverState == EGameStaleMateDraw || gameOverState == EGameDraw)
				return true;
		}
		return false;
	}
	
	public boolean userLostVsAI() {
		if(isSinglePlayerGame())
		{
			int gameOverState = getGameOverState();
			if(m_playerType[0] == PLAYER_HUMAN && (gameOverState == EGameBlackWin || gameOverState == EGameBlackWinOnTime || gameOverState == EGameWhiteResigned))
				return true;
			if(m_playerType[1] == PLAYER_HUMAN && (gameOverState == EGameWhiteWin || gameOverState == EGameWhiteWinOnTime || gameOverState == EGameBlackResigned))
				return true;
		}
		return false;
	}
	
	public boolean userWonVsAI() {
		if(isSinglePlayerGame())
		{
			int gameOverState = getGameOverState();
			if(m_playerType[1] == PLAYER_HUMAN && (gameOverState == EGameBlackWin || gameOverState == EGameBlackWinOnTime || gameOverState == EGameWhiteResigned))
				return true;
			if(m_playerType[0] == PLAYER_HUMAN && (gameOverState == EGameWhiteWin || gameOverState == EGameWhiteWinOnTime || gameOverState == EGameBlackResigned))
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
	
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}
	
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
	public native int eng_getPiecesCaptured(int pieceCode);
	public native int eng_getTotalMovesInHistory();
	public native boolean eng_initNewGame(int seed, int handicap, int whiteGameTimeMs, int blackGameTimeMs, int whiteMoveTimeMs, int blackMoveTimeMs, byte[] enginePath);
	public native int  eng_testTimerState();
	public native int  eng_testGameState();
	public native int eng_getGameStage();
	public native int eng_getELO(double startELO[], int gameWonLoss[], double highELO[], int maxGamesPlayed[]);
	public native boolean eng_generateAIMove_Start(int AIStrength, int AIStyle_ID, int AIType, int allowDrawResign, int forHint);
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
	public native void eng_setEvaluationFromMoveScore(int player, int score);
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
