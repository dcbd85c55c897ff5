package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import uk.co.zalnovik.fireballUI.GridBaseView3;

public class ChessGridView extends GridBaseView3 {

	public int m_gameCompleted;
	public long mTimeIntoMove = 0;
	private boolean m_showAdvancedUnsafeMoves;
	/**
	 * Restore fills indices 0 to 11 before each move is played.
	 */
	public int[] mMoveData = new int[16];

	public int m_handicap;
	public int m_gameElapsedTimeHangover;
	public int[] m_gameTimers = new int[2];
	public int[] m_moveTimers = new int[2];
	private TextView m_timerText1;
	private TextView m_timerText2;
	public boolean m_tempBlockTimerUpdate = false;
	public int m_targetScore;

	public int[] m_playerType = new int[2];
	public int m_AIStrength;
	public int m_AIStyle;
	public int m_AIType;
	public int m_ProMode;
	public int m_GameID;
	public int m_StatsLogged;

	public int mMultiplayerMatchOver = 0;
	
	/**
	 * Sized for 1200 moves of 18 bytes or 2160 moves of 10 bytes.
	 */
	public byte[] mMoveHistory = new byte[21600];
	public int m_gameTestGameState = 0;

	protected float m3d_ScaleNeededForBack =0,m3d_ScaleNeededForFront = 0, m3d_YDiff = 0, m3d_YShiftScaler_Piece = 0, m3d_ScaleDiff_Bitmap  = 0, m3d_ScaleDiff_Square  = 0, m3d_ScalePerY_Bipmap = 0, m3d_ScalePerY_Square = 0;

	/**
	 * A 10x10 grid whose outer ring is -1, except the 11 in the first row. This table holds the
	 * same IDs as basicBoardIDs with the inner 8x8 rotated half a turn.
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
	 * Border rows and columns use 8, and inner cells use 58. The two full-size tables below use 16
	 * and 96.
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

	private LinearLayout m_info2;

	public ChessGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Big-endian decode of the first four bytes. b[0] is left unmasked so its sign carries into
	 * the result: {0,0,1,2} gives 258 and {-1,-1,-1,-1} gives -1. Needs at least four bytes.
	 */
	public static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24)
				+ ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	private void updateTimerText( boolean forceUpdate )
	{
		// While this flag is set, no clock text changes, even with forceUpdate.
		if ( m_tempBlockTimerUpdate )
			return;
		
		int currentPlayer = eng_getCurrentPlayer();
		for ( int playerIndex = 0 ; playerIndex < 2 ; ++playerIndex )
		{
			// Only the moving player's clock refreshes unless forceUpdate is set.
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
					if ( m_gameTimers[playerIndex] == 0 )
					{
						// show player how long he has taken for this move
						if ( playerIndex == currentPlayer )
						{
							// Adding 999 before dividing rounds up, so 1 ms shows 0:01 and 60000
							// ms shows 1:00.
							int timeLeftLong = (int) ((mTimeIntoMove + 999) / 1000);
							minutes = timeLeftLong / 60;
							seconds = timeLeftLong % 60;
						}
						else
						{
							// find last move for this player
							int currentMove = eng_getCurrentMoveInHistory();
							int lastMove = eng_getPreviousPieceMoveInHistory(currentMove); 
							if ( lastMove >= 0 )
							{
								int[] lastMoveData = eng_getMoveFromHistory(lastMove);
								// Index 6 of a history move is split as seconds.
								minutes = lastMoveData[6] / 60;
								seconds = lastMoveData[6] % 60;
							}
						}
					}
					else
					{
						int timeLeftLong = (int) ((eng_getTimeRemaining(playerIndex) + 999 ) / 1000);
						minutes = timeLeftLong / 60;
						seconds = timeLeftLong % 60;
					}
					// When m_gameCompleted is 6, the second player's clock always reads 0:00. When
					// it is 7, the first player's clock does.
					if ( m_gameCompleted == 6 && playerIndex == 1)
					{
						seconds = 0;
						minutes = 0;
					}
					if ( m_gameCompleted == 7 && playerIndex == 0)
					{
						seconds = 0;
						minutes = 0;
					}
					CharSequence oldText = timerText.getText();
					CharSequence newText = minutes + ":" + ((seconds < 10)?("0"+seconds):seconds);
					// The text is set only when it changes, which also limits the extra invalidate
					// of m_info2.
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
	 * Requires viewAccessMode 0 and an unlocked board. The multiplayer variant below ignores the
	 * lock.
	 */
	public boolean IsGameInterruptibleNow()
	{
		return viewAccessMode == 0 && !isBoardLocked();
	}

	public boolean IsGameInterruptibleNow_Multiplayer()
	{
		return viewAccessMode == 0;
	}

	public boolean IsGameSavableNow()
	{
		return viewAccessMode == 0;
	}
	public boolean RestoreSavedGame(InputStream inputStream)
	{
		try {

			byte [] buffer = new byte[4];
			byte[] versionByte = new byte[1];
			inputStream.read(versionByte);

			byte savedGameVersion = versionByte[0];
			// if this is from a future version we can't load it
			// inside this version we load prior versions fine
			if ( savedGameVersion > 6)
			{
				return false;
			}

			// Fields are read in a fixed order, and the version tests decide which are present.
			// Moving or dropping a read shifts every later field.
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
			if (savedGameVersion> 5 )
			{
				// Version 6 adds five words, and only the last is kept, as mMultiplayerMatchOver.
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				inputStream.read(buffer);
				mMultiplayerMatchOver = byteArrayToInt(buffer);
			}
			inputStream.read(buffer);
			int numMoves = byteArrayToInt(buffer);
			// numMoves is checked before any move bytes are used. A negative count, or one over
			// 12000, rejects the file before the board is reset.
			if (m_playerType[0] < 0 || m_playerType[1] < 0
					||	m_playerType[0] > 1 || m_playerType[1] > 1
					|| numMoves < 0 || numMoves > 12000 )
			{
				return false;
			}
			byte[] moveDataBytes = mMoveHistory;
			int bytesPerMove = ( savedGameVersion < 5 ) ? 10 : 18;
			// The buffer holds 21600 bytes, so this caps a game at 2160 moves for 10-byte saves
			// and 1200 for 18-byte saves. Without it the index arithmetic below would overrun the
			// array.
			if ( numMoves > moveDataBytes.length / bytesPerMove )
			{
				return false;
			}
			if ( numMoves > 0 )
				inputStream.read(moveDataBytes);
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
			// The board is reset before replay, so the saved moves rebuild the position from the
			// start.
			setUpNewGame();
			boolean success = true;
			int lastScore = 0;
			int lastTimeUnits = 0;
			// Replay stops at the first move the engine rejects, and the whole restore then
			// returns false.
			for (int moveNum = 0 ; moveNum < numMoves && success ; ++moveNum )
			{
				if ( savedGameVersion < 5)
				{
					// older saves use 10 bytes per move
					mMoveData[0] = moveDataBytes[moveNum*10 + 0];
					mMoveData[1] = moveDataBytes[moveNum*10 + 1];
					mMoveData[2] = moveDataBytes[moveNum*10 + 2];
					mMoveData[3] = moveDataBytes[moveNum*10 + 3];
					mMoveData[4] = moveDataBytes[moveNum*10 + 4];
					mMoveData[5] = moveDataBytes[moveNum*10 + 5];
					mMoveData[6] = moveDataBytes[moveNum*10 + 6];
					// Bytes 6 and 7 form an unsigned little-endian 16-bit value. Bytes 0x2C, 0x01
					// give 300.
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
					mMoveData[1] = moveDataBytes[moveNum*18 + 1];
					// Bytes 2, 4 and 7 of each 18-byte record are never read.
					mMoveData[2] = moveDataBytes[moveNum*18 + 3];

					// Bytes 5 and 6 form an unsigned little-endian 16-bit value, built the same
					// way as in the 10-byte layout.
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
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[11] = moveDataInt << 0;

					moveDataInt = moveDataBytes[moveNum*18 + 16];
					if ( moveDataInt < 0 )
						moveDataInt += 256; 
					mMoveData[11] += moveDataInt << 8;

					moveDataInt = moveDataBytes[moveNum*18 + 17];
					// The score is sign and magnitude, not two's complement. Bytes 0x10, 0x27,
					// 0x80 give -10000.
					boolean isNegative = (moveDataInt&0x80) != 0;
					moveDataInt &= 0x7f;
					mMoveData[11] += moveDataInt << 16;
					if ( isNegative )
						mMoveData[11] = -mMoveData[11];
					lastScore = mMoveData[11];
					lastTimeUnits = mMoveData[10];
					
				}
				success = eng_playUserMove(mMoveData);
			}
			if ( !success )
				return false;
			if ( numMoves > 0 )
			{
				// lastScore is only set by 18-byte records, so older saves never restore the
				// evaluation. A zero score is also skipped.
				if ( lastScore != 0)
					eng_setEvaluationFromMoveScore(lastTimeUnits, lastScore);
			}
			m_gameTestGameState = eng_testGameState();
			// The saved time into the move is restored only when a human is to move.
			if ( !isAIMove() )
			{
				m_gameElapsedTimeHangover = timeIntoMove;
				mTimeIntoMove = m_gameElapsedTimeHangover;
				eng_setTimeIntoMove(eng_getCurrentPlayer(), (int) mTimeIntoMove);
			}
			
			mPieceSelected = false;
			// Threatened pieces are recomputed only after the full replay, so they match the
			// restored position.
			if ( showThreatenedPieces() )
				eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
