package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Board view that rebuilds every square image, side panel and in-game button from the engine state
 * whenever refreshBoardState is called, drawing either the flat board or the 3D board.
 */
public class ChessGridView extends GridBaseView3 {

	/**
	 * In 3D this indexes boardReflectionBlurred, which has four entries, so only 0..3 are valid
	 * there; the flat board maps 0..11 to distinct images and anything higher to board_13.
	 */
	public int m_boardType;

	public int m_pieceType;

	public int m_hintSquare1;

	public int m_hintSquare2;

	public int m_hintType;

	public int m_currentLegalMoveCount;

	/**
	 * -1 means no last-move square; these are set to -1 on every refresh before being recomputed.
	 */
	public int mLastMoveSquare1 = -1;

	public int mLastMoveSquare2 = -1;

	private TextView m_messageText1, m_messageText2;

	public boolean m_moveNeedsConfirming = false;

	public boolean m_isMultiplayerMatch = false; // don't allow undo.

	private boolean m_confirmMoves;

	private boolean m_showAids_2;

	private boolean m_flippedBoard;

	private int m_flippedPiecesMode;

	private boolean m_hideUndo;

	private boolean m_coords;

	private boolean m_inactiveBoard;

	private boolean m_openingsOn;

	public int m_ProMode;


	public static final int coords_Number[] = 
		{
			R.drawable.coords_1, 
			R.drawable.coords_2, 
			R.drawable.coords_3,
			R.drawable.coords_4,
			R.drawable.coords_5,
			R.drawable.coords_6,
			R.drawable.coords_7,
			R.drawable.coords_8
		};

	public static final int coords_Letter[] = 
		{
			R.drawable.coords_a, 
			R.drawable.coords_b, 
			R.drawable.coords_c,
			R.drawable.coords_d,
			R.drawable.coords_e,
			R.drawable.coords_f,
			R.drawable.coords_g,
			R.drawable.coords_h
		};


	private ImageView m_check1, m_check2;

	private ImageView m_AIHappyFace;

	private LinearLayout m_info1, m_info2;

	private TextView m_opening1;


	private ImageButton m_undoButton = null;
	private Button m_menuButton = null;
	private Button m_confirm1 = null;
	private Button m_confirm2 = null;
	private ImageButton m_endGameButton = null;  // replaces the menu button at the end of the game.

	private ImageView [] m_takenArray1 = null;
	private ImageView [] m_takenArray2 = null;

	public boolean m_finishedAnimating = false;

	public static final boolean boardReflectionBlurred[] = 
		{
			true,
			false,
			true,
			false
	};


	public boolean m_3d;
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1.0;

	/**
	 * Indexed by a floater's floaterTypeID, so every type ID stored here must be below 16.
	 */
	protected int [] mReflectionBitmaps = new int[16];
	protected int [] mShadowBitmaps = new int[16];


	protected double m3d_DefaultShadowShift_yChange = 0.0; 
	protected int m3d_PieceBitmapHeight = 0;
	protected float m3d_AspectDiff = 0.0f;
	protected float m3d_AspectPerY = 0.0f;
	protected float m3d_SquareHeightBack = 0.0f;
	protected float m3d_SquareWidthBack = 0.0f;
	protected float m3d_SquareHeightFront = 0.0f;
	protected float m3d_YBack = 0.0f;
	protected float m3d_YFront = 0.0f;
	protected float m3d_ScaleNeededForBack = 0.0f;
	protected float m3d_ScaleNeededForFront = 0.0f;
	protected float m3d_YDiff = 0.0f;
	protected float m3d_YShiftScaler_Piece = 0.0f;

	protected float m3d_ScaleDiff_Bitmap = 0.0f;
	protected float m3d_ScaleDiff_Square = 0.0f;
	protected float m3d_ScalePerY_Bipmap = 0.0f;
	protected float m3d_ScalePerY_Square = 0.0f;




	/**
	 * aAnimate only decides whether the legal-square animation is restarted; everything else is
	 * rebuilt on every call.
	 */
	@Override
	public void refreshBoardState(boolean aAnimate)
	{

		int playerToTake = 0;


		clearGridSquareTempData();
		m3d_TargetSquare = null;
		m3d_TargetSquare_Alpha = 255.0;


		// The board shadow is loaded as floater 11, below the 21..98 range of square positions, so
		// it never shares an ID with a square.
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
			// While a move awaits confirmation, the side shown as current (info overlay, confirm
			// button, opening background, flipped pieces) is the opposite of the engine's. The
			// check indicator further down still uses the engine's player.
			lCurrentPlayer = 1 - lCurrentPlayer;
		}

		m_currentLegalMoveCount = eng_generateLegalMoves();



		int lCurrentMoveInHistory = eng_getCurrentMoveInHistory();

		mLastMoveSquare1 = -1;
		mLastMoveSquare2 = -1;


		if(lCurrentMoveInHistory > 0)
		{
			// A negative history position leaves both last-move squares at -1, so nothing is
			// highlighted.
			int lHistoryPos = eng_getPreviousPieceMoveInHistory(lCurrentMoveInHistory);

			if(lHistoryPos >= 0 && (!isDemo()) && (m_showAids_2 || m_inactiveBoard)) // last move also shown if the board is inactive
			{
				int [] lMove = eng_getMoveFromHistory(lHistoryPos);
				mLastMoveSquare1 = lMove[0];
				mLastMoveSquare2 = lMove[1];
				if(lMove[3] == 34)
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
				// Any piece type above 5 falls back to the 07 set, both for reflections and for
				// shadows.
				reflectionBitmaps = boardReflectionBlurred[m_boardType] ? pieceImages_3d_07_reflect_blurred : pieceImages_3d_07_reflect;
				shadowBitmaps = pieceImages_3d_07_shadow;
			}
		}





		for (int v = 1; v <= 8; v++)
		{
			for (int h = 2; h <= 9; h++)
			{

				// Squares use a 10-wide numbering: h=2, v=1 gives 21 and h=9, v=8 gives 98, so
				// valid positions are 21..98 with the units digit 1..8.
				int lPos = (h * 10) + v;
				int lPiece = eng_getPieceOnBoard(lPos);


				// The third parameter: this is the ID of something that we can later uniquely identify.

				// Pieces:


				if(lPiece != 16)
				{

					GridSquareBase lBase;
					if(m_3d)
					{

						// reflection	
						{
							int lReflectionImage = reflectionBitmaps[lPiece];

							// Reflection and shadow are loaded as 4444 floaters on the same square
							// before the piece itself, which is loaded as 8888.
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
						// Pieces are only rotated on the flat board in a two-player game. Mode 3
						// turns every piece while player 1 is shown as current; mode 2 always
						// turns odd piece codes. Mode 3 is tested first.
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


				// The hint takes precedence over the last-move highlight. The second hint square
				// is skipped when m_hintType is 1. Any other square has its base image cleared
				// with -1.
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
					int xxx = -1;
					int yyy = -1;

					// The corner that holds both labels is v=8, h=9 (square 98) normally, and v=1,
					// h=2 (square 21) when flipped.
					if(m_flippedBoard)
					{
						xxx = 1;
						yyy = 2; 
					}
					else
					{
						xxx = 8;
						yyy = 9;
					}


					if (v == xxx && h == yyy) 
					{
						int lGriedSquareInMiddleOfEdge_ImageResource = R.drawable.coords_a8;
						if(m_flippedBoard)
						{
							lGriedSquareInMiddleOfEdge_ImageResource = R.drawable.coords_h1;
						}
						loadOverlayImage(lPos, lGriedSquareInMiddleOfEdge_ImageResource, Bitmap.Config.ARGB_4444);
					}
					else 
					{
						if (v == xxx)
						{
							// h runs 2..9, so h-2 picks numbers 1..8.
							loadOverlayImage(lPos, coords_Number[h-2], Bitmap.Config.ARGB_4444);
						}


						if (h == yyy) 
						{
							// v runs 8..1 here, so 8-v picks letters a..h; v=8 gives a.
							loadOverlayImage(lPos, coords_Letter[8-v], Bitmap.Config.ARGB_4444); 
						}
					}


				}

			}    
		}



		if(m_takenArray1 != null && m_takenArray2 != null)
		{


			// Each side has 15 slots. The capture counts summed over one side's six piece codes
			// must not exceed 15, or the index runs past the array.
			for(int i = 0; i < 15; i++)
			{
				m_takenArray1[i].setImageDrawable(null);
				m_takenArray2[i].setImageDrawable(null);

			}


			int l_TakenArray2_Index = 0;
			// playerToTake starts at 0 and steps by 2, so codes 0,2,..,10 fill m_takenArray2. The
			// capture count is re-read on every inner iteration.
			for (int y=0; y<6; y++)
			{
				// even piece codes
				for (int x = 0; x < eng_getPiecesCaptured(playerToTake); x++)
				{
					m_takenArray2[l_TakenArray2_Index].setImageResource(pieceImages[playerToTake]);
					l_TakenArray2_Index++;
				}
				playerToTake += 2;
			}

			// Odd codes 1,3,..,11 fill m_takenArray1.
			playerToTake = 1;
			int l_TakenArray1_Index = 0;
			for (int y=0; y<6; y++)
			{
				// odd piece codes
				for (int x = 0; x < eng_getPiecesCaptured(playerToTake); x++)
				{ 
					m_takenArray1[l_TakenArray1_Index].setImageResource(pieceImages[playerToTake]);
					l_TakenArray1_Index++;
				}
				playerToTake += 2;
			}



		}



		if(m_check1 != null && m_check2 != null)
		{

			m_check1.setVisibility(View.INVISIBLE);
			m_check2.setVisibility(View.INVISIBLE);
			// Uses the engine's current player, not lCurrentPlayer, so confirmation does not move
			// the check marker.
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

			// The overlay goes on the panel of the side not shown as current, with the landscape
			// version when the view is wider than tall.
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
			// Values outside -6..6 keep the default, the same face as 0.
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
				// The text is blanked first so an earlier opening name never stays visible.
				m_opening1.setText(" ");
				m_opening1.setVisibility(View.VISIBLE);

				byte [] a = eng_getOpening();
				int length = eng_getCharacterCount();
				String good = null;
				// A zero first byte means no opening name, so good stays null and the view is
				// hidden. length must not exceed the array size.
				if(a[0] != 0)
				{

					try {
						good = new String(a, 0, length, "UTF-8");
					} catch (UnsupportedEncodingException e) {

						// UTF-8 is always supported by Java, so this path leaves good null and
						// hides the text.
						e.printStackTrace();
					}
				}
				if(good != null)
				{
					m_opening1.setText(good);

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
				// INVISIBLE keeps the layout space while waiting for the animation; GONE frees it
				// when openings are off.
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
				// m_endGameButton must be set whenever m_menuButton is.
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
			// Both confirm buttons are stopped and hidden on every refresh; the pro-mode block
			// below shows at most one again.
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

					// In a two-player game confirm2 is used only in flipped mode 1 for player 1.
					// Against the CPU, player 1 always uses confirm2.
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
						// A 180-to-180 rotation with fillAfter holds the button upside down. The
						// 0-to-0 version undoes an earlier upside-down state.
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


					// Repeat count -1 loops forever and REVERSE makes it pulse 1.0 -> 0.9 -> 1.0,
					// 600 ms per leg.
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
						// Undo shows only in view access mode 0, with at least one move played,
						// and not hidden by m_hideUndo.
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
		// Row/column 1 is the back of the board and 8 the front. These values are recomputed on
		// every refresh, even on the flat board.
		m3d_SquareHeightBack = (float)gridDefinition[1][1].sizeY;
		m3d_SquareWidthBack = (float)gridDefinition[1][1].sizeX;
		m3d_SquareHeightFront = (float)gridDefinition[8][8].sizeY;
		m3d_YBack = (float)gridDefinition[1][1].posY;
		m3d_YFront = (float)gridDefinition[8][8].posY;


		// Example: back height 40, front 60, bitmap height 80 gives scales 0.5 and 0.75. While
		// m3d_PieceBitmapHeight is 0 the float division gives infinity rather than throwing.
		m3d_ScaleNeededForBack = m3d_SquareHeightBack / (float)m3d_PieceBitmapHeight;
		m3d_ScaleNeededForFront = m3d_SquareHeightFront / (float)m3d_PieceBitmapHeight;
		m3d_YDiff = gridDefinition[8][8].posY - gridDefinition[1][1].posY;

		m3d_YShiftScaler_Piece = 0.01f;

		m3d_ScaleDiff_Bitmap = m3d_ScaleNeededForFront - m3d_ScaleNeededForBack;
		m3d_ScaleDiff_Square = (m3d_SquareHeightFront / m3d_SquareHeightBack) - 1.0f;

		m3d_AspectDiff = 0.25f;
		// With the numbers above and m3d_YDiff 300, bitmap scale changes by 0.25/300, about
		// 0.00083 per pixel of Y, and square scale by (60/40-1)/300, about 0.00167.
		m3d_ScalePerY_Bipmap = m3d_ScaleDiff_Bitmap / m3d_YDiff;
		m3d_ScalePerY_Square = m3d_ScaleDiff_Square / m3d_YDiff;
		m3d_AspectPerY = m3d_AspectDiff / m3d_YDiff;

		m3d_DefaultShadowShift_yChange = 0.0;


		invalidate();

	}

}
