package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3 {

    public int m_ProMode;
    public boolean m_hdBoards;
    public boolean m_3d;

    private boolean m_flippedBoard;
    public boolean m_moveNeedsConfirming = false;

    public int m_gameCompleted;
    public int m_gameTestGameState = 0;

    public int[] m_animateMoveInfo;
    public int m_animateMoveType;      // 1 = hint, otherwise a real move
    public long mTimeIntoMove = 0;

    public int m_hintType;
    public int m_hintSquare1;
    public int m_hintSquare2;

    private ImageView[] m_takenArray1 = null;
    private ImageView[] m_takenArray2 = null;
    private ImageView m_check1;
    private ImageView m_check2;
    private LinearLayout m_info1;
    private LinearLayout m_info2;
    private TextView m_timerText1;
    private TextView m_timerText2;
    private TextView m_messageText1;
    private TextView m_messageText2;
    private Button m_confirm1 = null;
    private Button m_confirm2 = null;
    private ImageView m_thinkingAnim;
    private ImageView m_thinkingAnim_Teach;
    public boolean m_tutorMoving = false;
    boolean isMultiplayerViewOnlyMove = false;

    private boolean m_confirmMoves;

    public int m_currentLegalMoveCount;

    private int m_flippedPiecesMode;

    public boolean playAIMove(boolean addHumanControlledPlayerPromotion) {
        isMultiplayerViewOnlyMove = false;

        // With a human-controlled promotion, the move already in m_animateMoveInfo is replayed
        // instead of asking the engine, and it is treated as a real move, not a hint.
        if (addHumanControlledPlayerPromotion==false) {
            m_animateMoveInfo = eng_getMoveData(-1);
        }
        else {
            m_animateMoveType = 0;
            isMultiplayerViewOnlyMove = true;
        }

        // A source or destination of -1 means there is no move. The method returns false and
        // changes nothing.
        if (m_animateMoveInfo[0] != -1 && m_animateMoveInfo[1] != -1) {
            m_animateMoveInfo[2] = m_animateMoveInfo[3];

            // Elapsed move time in whole seconds, rounded up with a floor of 1. For example, 1500
            // ms gives (1500+999)/1000 = 2, and 0 ms gives 0, which is raised to 1. Slot 3 held
            // the piece code, so it was copied to slot 2 first.
            m_animateMoveInfo[3] = ((int)mTimeIntoMove+999) / 1000; // rounding-up
            if (m_animateMoveInfo[3]<1)
                m_animateMoveInfo[3] = 1;

            // Slot 5 is overwritten by the shift below, so its old value is saved here and put
            // back in slot 11.
            int tmpLastCapturedPieceCode = m_animateMoveInfo[5];

            // Engine slots 8..14 move down by four into 4..10. The flag checks below read the
            // shifted slots: 5 draw offer, 6, 7, 8 accept, 9 reject, and 10 player.
            m_animateMoveInfo[4] = m_animateMoveInfo[8];
            m_animateMoveInfo[5] = m_animateMoveInfo[9];
            m_animateMoveInfo[6] = m_animateMoveInfo[10];
            m_animateMoveInfo[7] = m_animateMoveInfo[11];
            m_animateMoveInfo[8] = m_animateMoveInfo[12];

            m_animateMoveInfo[9] = m_animateMoveInfo[13];
            m_animateMoveInfo[10] = m_animateMoveInfo[14];
            m_animateMoveInfo[11] = tmpLastCapturedPieceCode;

            if (m_animateMoveType == 1) {      // make sure to cancel animation if a hint was requested
                m_hintSquare1 = (int) m_animateMoveInfo[0];
                m_hintSquare2 = (int) m_animateMoveInfo[1];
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

                    // Only IDs i*10+j with i in 2..9 and j in 1..8 (21..98) are matched. Any other
                    // hint square leaves h1Square null, and the teacher animation is cleared.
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

                        // The upside-down teacher image is used only for player 1 in a 2D
                        // two-player game with flipped-pieces mode 2 or 3.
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
                            // Stopping before starting makes the frame animation restart from its
                            // first frame.
                            frameAnimation2.stop();
                            frameAnimation2.start();
                        }

                        // Timeline: scale, move and fade-in run over 0-1000 ms. The zero translate
                        // only stretches the set to 2000 ms, and the fade-out runs over 1500-2000
                        // ms. With fillAfter false, the view returns to its untransformed state
                        // once the set ends.
                        AnimationSet s = new AnimationSet(true);

                        Animation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, size, size);
                        animation.setStartTime(0);
                        animation.setStartOffset(0);
                        animation.setDuration(1000);
                        animation.setFillAfter(false);

                        s.addAnimation(animation);

                        // The teacher view is centred in the control, so the target offset is
                        // measured from the control centre to the square's centre.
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
                // The turn timer is stopped only for real moves. A hint leaves it running.
                stopTimer();
            }

            // A type-1 hint only highlights the source square. The move itself is not played.
            if (m_animateMoveType == 1 && m_hintType == 1) {
                refreshBoardState(false);

                if (m_3d)
                    loadBaseImage(m_hintSquare1, R.drawable.highlight_hint_3d_01, Bitmap.Config.ARGB_4444);
                else
                    loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
            } else {
                // Hints and demos must not carry draw, accept or reject flags. Such data is logged
                // and dropped, yet still returns true, so the caller sees the move as handled.
                if (m_animateMoveType == 1 || isDemo()) {

                    if (m_animateMoveInfo[5] == 1 || m_animateMoveInfo[6] == 1 || m_animateMoveInfo[7] == 1 || m_animateMoveInfo[8] == 1 || m_animateMoveInfo[9] == 1) {
                        Log.e("AI", "******** ERROR with Hint/Demo *********");

                        return true;
                    }
                }

                if (m_animateMoveInfo[5] > 0) {
                    // draw offered
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(114));
                    eng_playUserMove(m_animateMoveInfo);

                    m_gameTestGameState = eng_testGameState();
                    refreshBoardState(false);

                } else if (m_animateMoveInfo[6] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(115));
                    eng_playUserMove(m_animateMoveInfo);

                    m_gameTestGameState = eng_testGameState();
                    refreshBoardState(false);

                } else if (m_animateMoveInfo[7] > 0) {
                    setupMoveAnim(false);
                } else if (m_animateMoveInfo[8] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(112));

                    eng_playUserMove(m_animateMoveInfo);
                    m_gameTestGameState = eng_testGameState();
                    // After an accept, the board is refreshed only when the game has ended.
                    if (isGameOver()) {
                        m_gameCompleted = eng_testTimerState();
                        refreshBoardState(false);
                    }
                } else if (m_animateMoveInfo[9] > 0) {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(113));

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
            // The new array starts all zeros, so source, destination, piece and time are 0. Only
            // the flag slots and the player are filled.
            m_animateMoveInfo = new int[16];

            m_animateMoveInfo[5] = 0;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            // Slot 8 set to 1 marks an accept. playAIMove reads the same slot, after its shift, as
            // message 112.
            m_animateMoveInfo[8] = 1;
            m_animateMoveInfo[9] = 0;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                m_gameTestGameState = eng_testGameState();

                if (isGameOver()) {
                    m_gameCompleted = eng_testTimerState();
                    // Message 101 goes out 200 ms later, while the board refresh happens right
                    // away.
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(101), 200);
                    refreshBoardState(false);
                }
            }
        }
    }

    public void playUserOfferDrawMove() {
        if (isHumanPieceMove()) {
            m_animateMoveInfo = new int[16];

            // Slot 5 set to 1 marks a draw offer.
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
        // Only slots 0..3 are filled. promotionBox in slot 3 is never compared, so the match uses
        // source, destination and piece type only.
        int[] moveData = new int[9];
        moveData[0] = srcID;
        moveData[1] = destID;
        moveData[2] = animatePieceType;
        moveData[3] = promotionBox;

        boolean found = false;
        m_currentLegalMoveCount = eng_generateLegalMoves();

        for (int i = 0; i < m_currentLegalMoveCount; i++) {
            // m_animateMoveInfo is replaced on every pass, so it holds the last legal move even
            // when nothing matches.
            m_animateMoveInfo = eng_getMoveData(i);

            if (m_animateMoveInfo[0] == moveData[0] &&
                    m_animateMoveInfo[1] == moveData[1] &&
                    m_animateMoveInfo[3] == moveData[2])
            {
                m_animateMoveInfo[2] = moveData[2];    // update piece in move data
                m_animateMoveType = 0;      // user move - not hint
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
            // The timer keeps running only when pro mode is 1 and moves must be confirmed.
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
            // Slot 9 set to 1 marks a reject.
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

            // A resign is coded as piece 34 with every flag slot 0.
            m_animateMoveInfo[2] = 34;

            m_animateMoveInfo[5] = 0;
            m_animateMoveInfo[6] = 0;
            m_animateMoveInfo[7] = 0;
            m_animateMoveInfo[8] = 0;
            m_animateMoveInfo[9] = 0;
            m_animateMoveInfo[10] = eng_getCurrentPlayer();
            m_animateMoveInfo[11] = 0;

            stopTimer();

            if (eng_playUserMove(m_animateMoveInfo)) {
                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(116));
                m_gameTestGameState = eng_testGameState();

                if (isGameOver()) {
                    m_gameCompleted = eng_testTimerState();
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(101), 200);
                    refreshBoardState(false);
                }
            }
        }
    }

    @Override
    public void postAnimationRefreshBoardState(boolean isPromotion) {
        // A move waiting for confirmation leaves the board unrefreshed after its animation.
        if (!m_moveNeedsConfirming)         // normal move
        {
            refreshBoardState(isPromotion);
        }
    }

    @Override
    public void postRefreshGridPositionsSpecific(int xDim, int yDim) {
        if (m_thinkingAnim_Teach != null) {
            // Square 55 serves as the size reference. The teacher view is four squares wide and
            // centred, which the hint translate in playAIMove relies on.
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
        // clearViews drops only the taken-piece arrays and info panels. Confirm buttons, timers,
        // check icons and message texts are always taken from the arguments.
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

        // 3D grid estates take priority over HD, and small is the fallback. A flipped board uses
        // the reversed square IDs.
        if (m_3d)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
        else if (m_hdBoards)
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        else
            defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);

        // Without reDrawGrid, the new grid is defined but positions are not recomputed until a
        // later refresh.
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
}
