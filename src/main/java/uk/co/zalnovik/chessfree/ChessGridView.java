package uk.co.zalnovik.chessfree;

import uk.co.zalnovik.fireballUI.GridBaseView3;

/**
 * Board view for the chess game. It holds the message codes, result codes, piece codes and
 * drawable tables that the rest of the game reads by value, so renumbering any of them changes
 * behaviour everywhere they are used.
 */
public class ChessGridView extends GridBaseView3 {
	
	/**
	 * The message codes from 101 to 121 must stay distinct from one another so a receiver can tell
	 * them apart.
	 */
	public static final int MESSAGE_CHESS_GAME_OVER = 101;
	public static final int MESSAGE_CHESS_MATCH_OVER = 102;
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
	
	public static final int PIECE_SOUND_LAG=120; // delay before the piece sound starts after piece movement starts
	
	/**
	 * This is declared as a byte, so the version can only range from -128 to 127.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 6;
	public static final int MAX_DEMO_MOVES = 60;    // we can only store this many demopos in an array
	
	// game states
	public static final int EGameContinues = 0;
	public static final int EGameInvalid = 1;
	public static final int EGameWhiteWin = 2;
	public static final int EGameBlackWin = 3;
	/**
	 * EGameHomeWin and EGameOppWin share their values with EGameWhiteWin and EGameBlackWin (2 and
	 * 3), so a result code alone cannot tell which naming was meant. A switch cannot list both
	 * names of a pair, because Java rejects duplicate case labels. Values 4 and 5 are not
	 * assigned.
	 */
	public static final int EGameHomeWin = 2;
	public static final int EGameOppWin = 3;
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
	public static final int EGameHomeWin_Cancelled_Multiplayer = 16;
	public static final int EGameOppWin_Cancelled_Multiplayer = 17;
	public static final int EGame_Cancelled_Multiplayer = 18;
	public static final int EGameExpired_Multiplayer = 19;
	public static final int EGame_InviteDeclined_Multiplayer = 20;
	public static final int EGame_InviteExpired_Multiplayer = 21;
	
	/**
	 * EPC_IllegalStage is 0, so a stage value that was never set reads as illegal rather than as a
	 * game in progress.
	 */
	public static final int EPC_IllegalStage = 0;
	public static final int EPC_GameContinues = 1;
	public static final int EPC_DrawOffer = 2;
	public static final int EPC_ResignOffer = 3;
	public static final int EPC_GameOver = 4;
	
	/**
	 * The piece codes are even numbers and the colours are 0 and 1, so piece plus colour gives a
	 * unique code from 0 to 11. For example, KRook + KBlack = 6 + 1 = 7.
	 */
	public static final int KWhite = 0;
	public static final int KBlack = 1;
	/**
	 * Every pieceImages table is laid out white then black for each piece in this order, so it is
	 * indexed by piece plus colour. For example, index 7 in pieceImages_orig is R.drawable.br.
	 * Adding or reordering a piece code means reordering every table to match.
	 */
	public static final int KPawn = 0;
	public static final int KKnight = 2;
	public static final int KBishop = 4;
	public static final int KRook = 6;
	public static final int KQueen = 8;
	public static final int KKing = 10;
	/**
	 * KNullPiece equals the length of the piece image tables (12), so it and every code after it
	 * fall outside those tables and must never be used to index them.
	 */
	public static final int KNullPiece=12; // No piece
	/**
	 * KEmpty, KEdge, KResign, KTimeOut and KIllegalPc all lie above every piece-plus-colour code
	 * and KNullPiece, so none of them can be mistaken for a real piece.
	 */
	public static final int KEmpty=16; // no piece here for display purposes only
	public static final int KEdge=32; // an edge
	public static final int KResign=34; // game ended by resignation
	public static final int KTimeOut=35; // game ended by timeout
	public static final int KIllegalPc=99; // illegal piece
	
	/**
	 * These values tell a normal move animation apart from a hint animation.
	 */
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_HINT = 1; // when hint animation take place
	
	
	// For levels menu
	public static final int MAX_BOARD_SQUARES=64;
	/**
	 * This value is the same as levels_styleArray[0].
	 */
	public static final int practiceStyle = 0x3b00000; // bit flags
	public static final int practiceType=0x00001100; // bit flags - matches array item types in levels_typeArray
	/**
	 * With practiceLevel at 1, the difficulty read from levels_difficultyArray is 1.
	 */
	public static final int practiceLevel=1; // difficulty level indexing levels_difficultyArray
	// array of possible values of difficulty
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
	
	public static final int PLAYER_HUMAN		= 0;
	public static final int PLAYER_CPU	= 1;
	
	
	/**
	 * There are eight entries, so valid message indexes are 0 to 7.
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
	 * Index 0 holds the label for rank 1 and index 7 the label for rank 8. coords_Letter follows
	 * the same pattern for files a to h.
	 */
	public static final int[] coords_Number		=new int[] {	R.drawable.coords_1, R.drawable.coords_2, R.drawable.coords_3,
		R.drawable.coords_4, R.drawable.coords_5, R.drawable.coords_6,R.drawable.coords_7, R.drawable.coords_8};
	public static final int[] coords_Letter			=new int[] {	R.drawable.coords_a, R.drawable.coords_b, R.drawable.coords_c,
		R.drawable.coords_d, R.drawable.coords_e, R.drawable.coords_f,R.drawable.coords_g, R.drawable.coords_h};
	
	public static final int[] pieceImages_orig = new int[] {
		R.drawable.wp, R.drawable.bp,
		R.drawable.wn, R.drawable.bn,
		R.drawable.wb, R.drawable.bb,
		R.drawable.wr, R.drawable.br,
		R.drawable.wq, R.drawable.bq,
		R.drawable.wk, R.drawable.bk};
	
	public static final int[] pieceImages_alt = new int[] {
		R.drawable.wp_alt, R.drawable.bp_alt,
		R.drawable.wn_alt, R.drawable.bn_alt,
		R.drawable.wb_alt, R.drawable.bb_alt,
		R.drawable.wr_alt, R.drawable.br_alt,
		R.drawable.wq_alt, R.drawable.bq_alt,
		R.drawable.wk_alt, R.drawable.bk_alt};
	
	public static final int[] pieceImages_alt2 = new int[] {
		R.drawable.wp3, R.drawable.bp3,
		R.drawable.wn3, R.drawable.bn3,
		R.drawable.wb3, R.drawable.bb3,
		R.drawable.wr3, R.drawable.br3,
		R.drawable.wq3, R.drawable.bq3,
		R.drawable.wk3, R.drawable.bk3};
	
	public static final int[] pieceImages_alt3 = new int[] {
		R.drawable.wp_04, R.drawable.bp_04,
		R.drawable.wn_04, R.drawable.bn_04,
		R.drawable.wb_04, R.drawable.bb_04,
		R.drawable.wr_04, R.drawable.br_04,
		R.drawable.wq_04, R.drawable.bq_04,
		R.drawable.wk_04, R.drawable.bk_04};
	
	public static final int[] pieceImages_xmas = new int[] {
		R.drawable.wp_05, R.drawable.bp_05,
		R.drawable.wn_05, R.drawable.bn_05,
		R.drawable.wb_05, R.drawable.bb_05,
		R.drawable.wr_05, R.drawable.br_05,
		R.drawable.wq_05, R.drawable.bq_05,
		R.drawable.wk_05, R.drawable.bk_05};
	
	public static final int[] pieceImages_alt4 = new int[] {
		R.drawable.wp_06, R.drawable.bp_06,
		R.drawable.wn_06, R.drawable.bn_06,
		R.drawable.wb_06, R.drawable.bb_06,
		R.drawable.wr_06, R.drawable.br_06,
		R.drawable.wq_06, R.drawable.bq_06,
		R.drawable.wk_06, R.drawable.bk_06};
	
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
	 */
	public static final int boardReflectionIntensities[] = { 60, 80, 40, 80 }; // board reflection intensities
	public static final boolean boardReflectionBlurred[] = { true, false, true, false };
	
	// 3D piece images
	public final static int[] pieceImages_3d_01= new int[] {
		R.drawable.wp_3d_01, R.drawable.bp_3d_01,
		R.drawable.wn_3d_01, R.drawable.bn_3d_01,
		R.drawable.wb_3d_01, R.drawable.bb_3d_01,
		R.drawable.wr_3d_01, R.drawable.br_3d_01,
		R.drawable.wq_3d_01, R.drawable.bq_3d_01,
		R.drawable.wk_3d_01, R.drawable.bk_3d_01};
	
	public final static int[] pieceImages_3d_01_reflect = new int[] {
		R.drawable.wp_3d_01_reflect, R.drawable.bp_3d_01_reflect,
		R.drawable.wn_3d_01_reflect, R.drawable.bn_3d_01_reflect,
		R.drawable.wb_3d_01_reflect, R.drawable.bb_3d_01_reflect,
		R.drawable.wr_3d_01_reflect, R.drawable.br_3d_01_reflect,
		R.drawable.wq_3d_01_reflect, R.drawable.bq_3d_01_reflect,
		R.drawable.wk_3d_01_reflect, R.drawable.bk_3d_01_reflect};
	
	public final static int[] pieceImages_3d_01_reflect_blurred = new int[] {
		R.drawable.wp_3d_01_reflect_blurred, R.drawable.bp_3d_01_reflect_blurred,
		R.drawable.wn_3d_01_reflect_blurred, R.drawable.bn_3d_01_reflect_blurred,
		R.drawable.wb_3d_01_reflect_blurred, R.drawable.bb_3d_01_reflect_blurred,
		R.drawable.wr_3d_01_reflect_blurred, R.drawable.br_3d_01_reflect_blurred,
		R.drawable.wq_3d_01_reflect_blurred, R.drawable.bq_3d_01_reflect_blurred,
		R.drawable.wk_3d_01_reflect_blurred, R.drawable.bk_3d_01_reflect_blurred};
	
	/**
	 * Shadows do not depend on colour, so each piece's shadow appears twice to keep the same
	 * piece-plus-colour indexing as the other tables.
	 */
	public final static int[] pieceImages_3d_01_shadow = new int[] {
		R.drawable.p_3d_01_shadow, R.drawable.p_3d_01_shadow,
		R.drawable.n_3d_01_shadow, R.drawable.n_3d_01_shadow,
		R.drawable.b_3d_01_shadow, R.drawable.b_3d_01_shadow,
		R.drawable.r_3d_01_shadow, R.drawable.r_3d_01_shadow,
		R.drawable.q_3d_01_shadow, R.drawable.q_3d_01_shadow,
		R.drawable.k_3d_01_shadow, R.drawable.k_3d_01_shadow};
	
	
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
	 * This set reuses the _3d_01 shadow drawables rather than having its own.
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
	 * This set also reuses the _3d_01 shadow drawables.
	 */
	public final static int[] pieceImages_3d_05_shadow = new int[] {
		R.drawable.p_3d_01_shadow, R.drawable.p_3d_01_shadow,
		R.drawable.n_3d_01_shadow, R.drawable.n_3d_01_shadow,
		R.drawable.b_3d_01_shadow, R.drawable.b_3d_01_shadow,
		R.drawable.r_3d_01_shadow, R.drawable.r_3d_01_shadow,
		R.drawable.q_3d_01_shadow, R.drawable.q_3d_01_shadow,
		R.drawable.k_3d_01_shadow, R.drawable.k_3d_01_shadow};
	
	
	/**
	 * The 3D frame count is built from a fixed base plus a number of frames per unit of distance
	 * moved, so longer moves get more frames.
	 */
	public static final int PIECE_ANIMATION_FRAMES_PER_DIST_3D = 5;	// 3D animation frames per unit of distance
	public static final int PIECE_ANIMATION_FRAMES_BASE_3D = 40; // base 3D animation frames
	
}
