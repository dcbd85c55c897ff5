package uk.co.zalnovik.chessfree;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.OutputStream;

import uk.co.zalnovik.fireballUI.GridBaseView3;

public class ChessGridView extends GridBaseView3 {
    public int[] mMoveData = new int[16];

    public int[] m_playerType = new int[2];
    public int m_AIStrength;
    public int m_AIStyle;
    public int m_AIType;
    public int m_handicap;
    public int[] m_gameTimers = new int[2];
    public int[] m_moveTimers = new int[2];
    public int m_gameCompleted;
    public int m_targetScore;
    public int m_ProMode;
    public int m_GameID;
    public int m_StatsLogged;
    public int m_hintSquare1, m_hintSquare2, m_hintType;

    public boolean m_3d = false;

    public int mMultiplayerMatchOver = 0;

    public int[] m_animateMoveInfo;

    /**
     * Holds 18-byte move records for saving, which is room for 1200 moves. A longer history would
     * index past the end in SaveCurrentGame.
     */
    public byte[] mMoveHistory = new byte[ 720 * 30 ];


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

    public void animateLastMoveInHistory()
    {
        // Jumps to the final move and then replays it as an animation.
        eng_jumpToGivenMove( eng_getTotalMovesInHistory()-1 );

        m_animateMoveInfo = eng_getMoveFromHistory( eng_getTotalMovesInHistory()-1 );

        playAIMove( true );
    }

    public int[] mMidThinkMove, mMidThinkMove_Prev;

    /**
     * Returns false only on an IOException. All fields are written in the order listed below.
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
            // A single raw byte, unlike the fields after it, which each go through intToByteArray.
            outStream.write( 6 ); //save game version byte

            // Despite its name, this is the time-into-move value, written in the timeIntoMove slot
            // of the layout below.
            int version = (int)mTimeIntoMove;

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
            outStream.write( intToByteArray( version ) );

            outStream.write( intToByteArray( m_ProMode ) );

            outStream.write( intToByteArray( m_GameID ) );
            outStream.write( intToByteArray( m_StatsLogged ) );

            // Four reserved zero ints keep the field positions fixed. They must be written even
            // though nothing reads meaning from them here.
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );
            outStream.write( intToByteArray( 0 ) );

            outStream.write( intToByteArray( mMultiplayerMatchOver ) );

            // By default only moves up to the current position are saved. With aWholeGame the full
            // history is saved, including moves past the current position.
            int totalMoves = eng_getCurrentMoveInHistory();
            if( aWholeGame ) totalMoves = eng_getTotalMovesInHistory();

            outStream.write( intToByteArray( totalMoves ) );

            for( int mv = 0; mv < totalMoves; mv++ )
            {
                mMoveData = eng_getMoveFromHistory( mv );

                byte[] moveBytes = mMoveHistory;
                // The record for move mv starts at byte 18 * mv. For example, move 3 occupies
                // bytes 54-71.
                int st = 18 * mv;

                moveBytes[ st ] = (byte)mMoveData[0]; st++;
                moveBytes[ st ] = (byte)mMoveData[1]; st++;
                moveBytes[ st ] = (byte)mMoveData[2]; st++;
                moveBytes[ st ] = (byte)mMoveData[3]; st++;
                moveBytes[ st ] = (byte)mMoveData[4]; st++;

                // Entry 6 takes two bytes, low then high, so only its lower 16 bits survive.
                // Entries 0-4 and 7-14 keep only their low byte. Entry 15 is never saved. That
                // gives 5 + 2 + 8 + 3 = 18 bytes per move.
                moveBytes[ st ] = (byte)( (byte)mMoveData[6] & 0xff ); st++;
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
                int animFrame = mMoveData[5];
                boolean isNeg = false;
                if( animFrame < 0 ) { animFrame = -animFrame; isNeg = true; }

                moveBytes[ st ] = (byte)( (byte)animFrame & 0xff ); st++;
                moveBytes[ st ] = (byte)( (byte)( animFrame >> 8 ) & 0xff ); st++;
                byte b = (byte)( (byte)( animFrame >> 16 ) & 0xff );
                if( isNeg ) b |= 0x80;
                moveBytes[ st ] = b; st++;
            }

            // The whole buffer of 720 * 30 = 21600 bytes is written, not just 18 * totalMoves, so
            // a reader must skip the full block. When there are no moves the block is omitted
            // entirely.
            if( totalMoves > 0 ) outStream.write( mMoveHistory );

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

    public long mTimeIntoMove = 0;

    public boolean m_aiThinking = false, m_abandonSearch = false;
    private Thread m_currentAIThread = null;

    private ImageView m_thinkingAnim;

    /**
     * Sets the abandon flag even when no search is running. It also stops the thinking animation
     * and clears the teacher animation.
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

        // The field is cleared before the captured thread is interrupted, so the reference is
        // dropped even if the interrupt has no effect.
        Thread t = m_currentAIThread;
        m_currentAIThread = null;

        if( t != null )
        {
            t.interrupt();
        }

    }

    @Override
    public void animationUpdate()
    {
        long currentTime;
        float rawFrameScaler, frameScaler;

        // Frames advance only while the view is in mode 1, or in mode 0 with a passive animation
        // running.
        if( viewAccessMode == 1 ||
                ( viewAccessMode == 0 && m_animationPassive ) )
        {
            currentTime = SystemClock.uptimeMillis();

            // rawFrameScaler is left unclamped for the staggered case. frameScaler is capped at 1
            // for everything else.
            rawFrameScaler = (float)(currentTime - m_animateTimeStart) / (float)m_animateTimeDuration;
            frameScaler = rawFrameScaler;
            if( frameScaler > 1.0f ) frameScaler = 1.0f;

            if( currentTime >= m_animateTimeStart + m_animateTimeDuration &&
                    m_animationType != 0 &&
                    m_animationType != 5 )
            {
                // Only types other than 0 and 5 can repeat. A count of -1 repeats forever, and a
                // positive count is used up one pass at a time.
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
                    // Flipping the direction only changes the alpha fade, which then runs back
                    // toward its start value.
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

                    if( !gameSpecificGetNextAnimation() )
                    {
                        // The message code is the type of the animation that just ended.
                        mActivityHandler.sendMessage( mActivityHandler.obtainMessage( 0 + m_animationType ) );

                        // When the top level handles the end of the animation, the view stays in
                        // its current access mode.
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
                    case 0: //move the dragged piece
                        alpha = 1.0;

                        if( m_3d )
                        {
                            //eased twice
                            double d = frameScaler;
                            // Easing twice makes the motion slower at both ends. At 0.25, a single
                            // ease gives about 0.146 and the double ease about 0.052. At 0.5 both
                            // give 0.5.
                            alpha = ( Math.sin( ( Math.PI * d ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                            alpha = ( Math.sin( ( Math.PI * alpha ) - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                            if( alpha < 0 ) alpha = 0;

                            // The small nudge past the midpoint is clamped right after so alpha
                            // never exceeds 1.
                            if( alpha > 0.5 ) alpha += 0.001f;
                            if( alpha > 1.0 ) alpha = 1.0f;
                        }
                        else
                        {
                            double d = frameScaler;
                            alpha = ( Math.sin( Math.PI * d - Math.PI / 2.0 ) + 1.0 ) / 2.0;
                        }

                        dragx = (int)( (float)m_animateMoveEndShiftX * alpha );
                        dragy = (int)( (float)m_animateMoveEndShiftY * alpha );

                        int rot = (int)( ( m_animateRotateEnd - m_animateRotateStart ) * alpha );

                        boolean animateRotate = ( m_animateRotateEnd - m_animateRotateStart ) == 0 ? false : true;

                        // Clamping keeps rounding from carrying a piece beyond its target shift.
                        if( Math.abs( dragx ) > Math.abs( m_animateMoveEndShiftX ) ) dragx = m_animateMoveEndShiftX;
                        if( Math.abs( dragy ) > Math.abs( m_animateMoveEndShiftY ) ) dragy = m_animateMoveEndShiftY;

                        setDragShift( m_animateMoveStartShiftX + dragx, m_animateMoveStartShiftY + dragy, m_animateRotateStart + rot, animateRotate );
                        break;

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

                    case 8: //eased shift, each square delayed by its frame offset
                        allDone = true;

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                // The offset is in hundredths of the duration. An offset of 50
                                // starts that square half a duration late. This uses the unclamped
                                // raw scaler so late squares can still reach 1.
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

                        if( allDone )
                            m_animateTimeDuration = 0;
                        else
                            currentTime = 0; //keeps the animation from being flagged done below
                        break;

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

                                // The drop grows quadratically. With a speed scaler of 2, five
                                // frames in gives (5 * 2)^2 = 100 pixels.
                                dragy = (int)( frameScaler * frameScaler ); //grows with the square of the frame count

                                // Once the drop reaches or passes the end position, the square is
                                // snapped exactly onto it.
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

                    case 1: //frame by frame drawables
                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                // A square's frame is the elapsed frame count plus its offset.
                                // Indexes outside the drawable list load nothing, so a negative
                                // offset delays the square.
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

                    case 2: //alpha fade
                        float alpha24 = m_animateAlphaEnd - m_animateAlphaStart;
                        int alphaOffset = (int)( frameScaler * alpha24 );

                        // When the direction is -1 the fade runs backwards. With start 0, end 255
                        // and scaler 0.25 the offset is 63, giving 63 going forward and 192 in
                        // reverse.
                        short newVal = (short)( (int)m_animateAlphaStart + ( m_animationDirection == -1 ? (int)alpha24 - alphaOffset : alphaOffset ) );

                        for( int ii = 0; ii < importantSquares.length; ii++ )
                        {
                            if( importantSquares[ii].beingAnimated )
                            {
                                // Here type 3 selects the extra alpha, whereas in the
                                // frame-by-frame case type 2 selects the highlight image.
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

                if( mRedrawHandler != null )
                    mRedrawHandler.sleep( m_animationFrameTime );
            }

            // The done flag is set only after this tick has drawn the final position. Completion
            // is handled on the next call.
            if( currentTime >= m_animateTimeStart + m_animateTimeDuration ) m_animateDone = true;
        }
    }
}
