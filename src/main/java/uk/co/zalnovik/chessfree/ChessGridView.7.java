package uk.co.zalnovik.chessfree;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
    protected GridSquareBase mLargestSquare = null;
    protected int m3d_PieceBitmapWidth = 0;
    protected int m3d_PieceBitmapHeight = 0;
    protected float m3d_AspectPerY = 0;
    protected float m3d_SquareHeightBack = 0;
    protected float m3d_SquareWidthBack = 0;
    protected float m3d_YBack = 0;
    protected float m3d_YFront = 0;
    protected float m3d_ScaleNeededForBack = 0;
    protected float m3d_YShiftScaler_Piece = 0;
    protected float m3d_ScalePerY_Bipmap = 0;
    protected float m3d_ScalePerY_Square = 0;

	public int[]	mMoveData			= new int[16];

	public boolean	m_moveNeedsConfirming	= false;

	public boolean	m_isMultiplayerMatch	= false;
	public int		mMultiplayerMatchOver	= 0;

	public int					m_gameTestGameState		= 0;
	public boolean				m_boardLocked			= true;

	private	ImageButton			m_undoButton			= null;
	private Button				m_menuButton			= null;
	private Button				m_confirm1				= null;
	private Button				m_confirm2				= null;
	private ImageButton			m_endGameButton			= null;
	private ImageView []		m_takenArray1			= null;
	private ImageView []		m_takenArray2			= null;
	private ImageView			m_check1				= null;
	private ImageView			m_check2				= null;
	private TextView			m_timerText1			= null;
	private TextView			m_timerText2			= null;
	private TextView			m_messageText1			= null;
	private TextView			m_messageText2			= null;
	private ImageView			m_thinkingAnim			= null;
	private ImageView			m_thinkingAnim_Teach	= null;
	private ImageView			m_AIHappyFace			= null;
	private LinearLayout		m_info1					= null;
	private LinearLayout		m_info2					= null;
	private boolean				m_showAids_1			= false;
	private boolean				m_showAids_2			= false;
	private boolean				m_showThreats			= false;
	private boolean				m_showUnsafeMoves		= false;
	private boolean				m_showAdvancedUnsafeMoves = false;
	private boolean				m_showThinking			= false;

	private boolean				m_openingsOn			= false;
	private TextView			m_opening1				= null;

	private boolean				m_flippedBoard			= false;
	private int					m_flippedPiecesMode		= 0;
	private boolean				m_inactiveBoard			= false;

	private boolean				m_hideUndo				= false;
	private	boolean				m_coords				= false;

	private int					m_tutorLevel			= 0;
	public	int					m_pieceType				= 0;
	public	int					m_boardType				= 0;
	public	boolean				m_3d					= false;
	public	boolean				m_hdBoards				= false;

	private	boolean				m_allowCPUDrawResign	= false;
	private	boolean				m_confirmMoves			= false;
	private	boolean				m_dangerMultiplayer		= false;

	public byte [] m_engineFilePath = null;
	public byte [] m_engineFilePathPersist = new byte [400];

	public int[] m_playerType = new int[2];
	public int m_gameCompleted = 0;
	public boolean m_aiThinking = false;
	public int[] m_animateMoveInfo;

	public int		m_AIStrength	= 0;
	public int		m_AIStyle		= 0;
	public int		m_AIType		= 0;

	/**
	 * These three arrays are parallel and index by level 0..11. Level -1 is handled separately by
	 * the getters below.
	 */
	public static final int[]	levels_difficultyArray	= { 1, 1, 2, 3, 2, 6, 10, 15, 15, 17, 23, 30 };
	public static final int[]	levels_typeArray		= { 8448, 8448, 8448, 8448, 8448, 8448, 256, 256, 257, 2088971, 2088971, 2088971 };
	public static final int[]	levels_styleArray		= { 61865984, 39845888, 35651584, 35651584, 2103424, 2103328, 1054720, 1054720, 6144, 6144, 6144, 6144 };

	public static final int[][] pieceArray = new int[][] {

		ChessGridView.pieceImages_orig, 	// 0
		ChessGridView.pieceImages_alt, 	// 1
		ChessGridView.pieceImages_alt2, 	// 2
		ChessGridView.pieceImages_alt3, 	// 3
		ChessGridView.pieceImages_xmas, 	// 4
		ChessGridView.pieceImages_alt4,	// 5
		ChessGridView.pieceImages_alt5, 	// 6

	};

	public int getAIDifficulty(int levelIn)
	{
		// These -1 values must stay equal to the ones isCurrentPracticeLevel tests, or that check
		// stops recognising the level.
		if(levelIn == -1)
			return 1;

		return levels_difficultyArray[levelIn];
	}

	public int getAIStyle(int levelIn)
	{
		if(levelIn == -1)
			return 61865984;

		return levels_styleArray[levelIn];
	}

	public int getAIType(int levelIn)
	{
		if(levelIn == -1)
			return 0x1100;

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
        // The native engine library is loaded before any other setup, because setUpNewMatch at the
        // end calls into it.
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

		// The 3D layout wins over HD when both flags are set. A flipped board only swaps the
		// square id order, not the estate sizes.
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
			// US-ASCII is a charset every Java platform must support, so the catch is not expected
			// to run. A null inFileLocation fails here.
			m_engineFilePath = inFileLocation.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		// The path must fit in the 400-byte persistent buffer, or this copy throws.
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
			// Positions use ten per row: % 10 is the column and / 10 is the row. For example, 21
			// to 43 is dx 2 and dy 2, so 5 * sqrt(8) = 14 extra frames, 54 in all. 2D moves always
			// take 40 frames.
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
    		// m_pieceType must be 0..6 here; the 3D switch instead sends every other value to its
    		// last set.
    		return pieceArray[m_pieceType];
		}
	}

    @Override
    public int getBitmapIndex(int squareId, int drawableId, Bitmap.Config config, boolean sizeExtra, boolean sizeCustom)
    {
    	// 2D boards and square id 11 use the base class's bitmaps. Only 3D pieces get the enlarged
    	// bitmaps built below.
    	if (!m_3d || squareId == 11)
    		return super.getBitmapIndex(squareId, drawableId, config, sizeExtra, sizeCustom);

		//	Check we don't already have a version...
		for(int i=0;i<mBitmapCount;i++)
		{
			// The cache is keyed on drawableId alone, so the first call's config and size flags
			// decide the bitmap for every later request.
			if(mDrawableRefArray[i] == drawableId)
			{
				return i;
			}
		}

		// A full cache or a missing square returns -1, and callers must handle that.
		if(mBitmapCount >= getMaxBitmaps())
			return -1;

		//	Only build a bitmap for a square that exists
		GridSquareBase	squareRef = getSquare(squareId);

		if(squareRef == null)
			return -1;

		Drawable d = this.getContext().getResources().getDrawable(drawableId);

		// Create blank bitmap at twice the size of the largest square

		short	badTSX = mLargestSquare.sizeX;
		short	badTSY = mLargestSquare.sizeY;

		// sizeExtra takes precedence over sizeCustom when both are set.
		if(sizeExtra)
		{
			badTSX = mLargestSquare.extraSizeX;
			badTSY = mLargestSquare.extraSizeY;
		}
		else if(sizeCustom)
		{
			badTSX = mLargestSquare.customSizeX;
			badTSY = mLargestSquare.customSizeY;
		}

		// Pieces are rendered at double size so the 3D matrices can scale them down without losing
		// detail. A 60x60 square gives a 120x120 bitmap. These fields keep the size of the most
		// recently built bitmap.
		m3d_PieceBitmapWidth = badTSX * 2;
		m3d_PieceBitmapHeight = badTSY * 2;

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
		// Player 1 is reported as the CPU whenever player 0 is not type 1, even if neither player
		// is.
		if(m_playerType[0] == 1)
			return 0;

		return 1;
	}

    public boolean isAIThinking()
    {
    	return m_aiThinking;
    }

	private float	m_menuButtonTextSize = 1.0f;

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

			// This is true only when the last move carries a positive value in slot 13 and slot 14
			// names the opponent of the player now to move.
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
    		// This overwrites m_animateMoveInfo as a side effect.
    		m_animateMoveInfo	= eng_getMoveFromHistory(historySize - 1);

		    if(m_animateMoveInfo[3] == 34)
			{
                response = true;
			}
		}

		return response;
	}

	public String getMultiplayerMatchString()
	{
		int		totalMoves = eng_getTotalMovesInHistory();

		// An empty history is sent as the single character "0", never as an empty string.
		if(totalMoves == 0)
			return "0";

		String	result = "";

		// Each move is encoded as three characters: from square, to square and move type
		for(int i=0;i<totalMoves;i++)
		{
			// This replaces mMoveData with the engine's array, so after this call the field no
			// longer holds its initial 16-element buffer.
			mMoveData = eng_getMoveFromHistory(i);

			// Each move becomes three characters, offset so the lowest square lands on character
			// 35. For example, from square 21, to square 43, type 0 gives chars 35, 57 and 35,
			// which is "#9#".
			result = result + (char)(mMoveData[0] - 21 + 35);
			result = result + (char)(mMoveData[1] - 21 + 35);
			result = result + (char)(mMoveData[3] + 35);
		}

		return result;
	}

	public int getGameOverState()
	{
		// The order sets priority: a finished multiplayer match overrides the test state, which
		// overrides the engine result. The multiplayer check applies only when
		// m_isMultiplayerMatch is set.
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
		// Listed codes map to 0, 1 or 2. Every other code, including 0 for a game still running,
		// gives -1.
		switch(getGameOverState())
		{
			case 2:
			case 6:
			case 9:
			case 16:
				return 0;

			case 3:
			case 7:
			case 8:
			case 17:
				return 1;

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
				return 2;
		}

		return -1;
    }

	@Override
	public GridSquareBase getSquareFromPointer(short posX, short posY)
	{
		// These are reset first so a pointer that misses every square leaves both percentages at
		// 0.
		m_selectionPctX = m_selectionPctY = 0;

		final short boardRowCount = (short)gridDefinition.length;

		for(short i = 0; i < boardRowCount; i++)
		{
			final short boardColCount = (short)gridDefinition[i].length;

			for(short j = 0; j < boardColCount; j++)
			{
				// Squares with id 11 are never hit-tested. The first square in row order that
				// contains the point wins.
				if(gridDefinition[i][j].id != 11)
				{
					if(		posX >= gridDefinition[i][j].posX					&&
							posX < gridDefinition[i][j].posX + gridDefinition[i][j].sizeX	&&
							posY >= gridDefinition[i][j].posY					&&
							posY < gridDefinition[i][j].posY + gridDefinition[i][j].sizeY )
					{
						int	thisX = posX - gridDefinition[i][j].posX;
						int	thisY = posY - gridDefinition[i][j].posY;

						// This gives the offset within the square as 0..99. For example, a press
						// at x 130 on a square at 100 with width 60 gives 50.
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
		// A demo has both players of type 1, so every move is the AI's.
		if(isDemo())
			return true;

		return m_playerType[eng_getCurrentPlayer()] == 1;
	}

	public boolean isAPieceMove()
	{
		return eng_getGameStage() == 1;
	}

	public boolean isAPieceMove_MOVE_DATA(int[] moveData)
	{
		// These two checks read different slots because move data and move setup arrays lay out
		// the same fields at different indices.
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
		return (m_AIStrength == 1 && m_AIStyle == 61865984 && m_AIType == 0x1100);
	}

	public boolean isDemo()
	{
		return (m_playerType[0] == 1 && m_playerType[1] == 1);
	}


	protected Matrix get3DPieceMatrix(GridSquareBase square,int x,int y,int reflection)
	{
		Matrix pieceMatrix = new Matrix();

        // Depth scale grows linearly with distance below the back row. For example, a back scale
        // of 0.5, a per-pixel step of 0.001 and a row 200 px lower give 0.7.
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
			// The tilt is proportional to the offset from the board centre. A piece at the centre
			// gets 0 degrees, and one at the grid edge (half the grid width away) gets ±10. The
			// pivot is half the square width, 70% of its height.
			pieceMatrix.postRotate(((pieceBasePosition - pieceMidPosition) / (mGridWidth)) * 20.0f, targetSquareWidth / 2, targetSquareHeight * 7 / 10.0f);

			float	adjustedTargetY	= m3d_YFront - (square.posY + y);

			float	yShift = adjustedTargetY * m3d_YShiftScaler_Piece;

			pieceMatrix.postTranslate(square.posX + x, y + square.posY + yShift);
    	}
    	else if(reflection == 0)
    	{
    		// This equals 1 on the front row and shrinks with distance behind it. yShift pushes
    		// the squashed image down so its base stays on the square.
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

    	// The extra 180 degrees flips the piece for the reflection. Otherwise the tilt matches
    	// mode 1 so the reflection lines up with its piece.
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

    	// Shadows use a fixed 60-degree rotation about the piece base, whatever the column.
    	pieceMatrix.postRotate(60.0f, targetSquareWidth, targetSquareHeight);

		float	adjustedTargetY	= m3d_YFront - (square.posY + y);

		float	yShift = adjustedTargetY * m3d_YShiftScaler_Piece;

		pieceMatrix.postTranslate(square.posX + x, square.posY + y + yShift);

		return pieceMatrix;
	}

}
