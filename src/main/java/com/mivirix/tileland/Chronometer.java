/*
 * Keeps a millisecond time that counts up, counts down or stays inactive, and shows it in a scene
 * text as minutes, seconds and hundredths. update moves the time only while the run counter is
 * above zero; pause and resume lower and raise that counter, and gameOver clears it. Each counting
 * update and each addTime clamps the value to 0 through MAX_TIME_MILLIS. Outside inactive mode,
 * parseTime then rewrites the digits in the shared buffer before it is handed to the text.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Text;
import com.mivirix.math.RefSystem2D;

public final class Chronometer
{

    // Constants ////////////////////////////////////////////////////

    public static final int MODE_COUNT_UP   = 0,
                            MODE_COUNT_DOWN = 1,
                            MODE_INACTIVE   = 2;

    /**
     * MAX_TIME_MILLIS keeps minutes to two digits: 5999990 traces through parseTime to 99:59'99.
     */
    private static final int POS_X           = 30,
                             POS_Y           = 18,
                             MAX_TIME_MILLIS = 5999990;

    ////////////////////////////////////////////////////////////////


    private int                 mCurrentTimeMillis,
                                mMode,
                                mRunning;
    private StringBuffer        mStrBuffer;
    private Text                mTimeText;
    private Scene               mScene;
    private Scene.Node          mTimeNode;


    /**
    * Time linked to board<br>
    * Time is in milliseconds
    */
    public Chronometer(
                       int mode,
                       int initialTime,
                       Scene scene
                      )
    {
        if(scene == null)
            throw new IllegalArgumentException("Chronometer: Invalid scene argument");

        mMode             = mode;
        mCurrentTimeMillis = initialTime;
        // Out-of-range start times are clamped, so a count-down that starts at or below 0 is lost
        // at once.
        if(mCurrentTimeMillis > MAX_TIME_MILLIS)
            mCurrentTimeMillis = MAX_TIME_MILLIS;
        else if(mCurrentTimeMillis < 0)
            mCurrentTimeMillis = 0;

        switch(mMode)
        {
            case MODE_COUNT_UP:
                mStrBuffer = new StringBuffer("00:00'00");
                parseTime();
                break;

            case MODE_COUNT_DOWN:
                mStrBuffer = new StringBuffer("00:00'00");
                parseTime();
                break;

            case MODE_INACTIVE:
                // This one-character buffer has no digits, so parseTime is never run on it.
                mStrBuffer = new StringBuffer("\u221e");
                break;

            default:
                throw new IllegalArgumentException("Chronometer: Invalid mode argument");
        }

        // Time
        mScene    = scene;
        mTimeText = new Text(8, "font_small", Core.GetDefaultFontLib());
        RefSystem2D timePos = new RefSystem2D(POS_X, POS_Y, 0.0f);
        mTimeNode = mScene.add(mTimeText, timePos, 2);
        mTimeText.setText(mStrBuffer);

        // The counter starts at zero, so time stays frozen until resume is called.
        mRunning            = 0;
    }


    /**
     * The text drawable is destroyed and its node removed; counting updates and addTime in a
     * counting mode use these fields, so the chronometer is unusable afterwards.
     */
    public void destroy()
    {
        mTimeNode.getDrawable().destroy();
        mScene.remove(mTimeNode);

        mTimeNode   = null;
        mTimeText   = null;
        mScene      = null;
        mStrBuffer  = null;
    }


    public void update(int deltaTimeMillis)
    {
        // Pause and resume nest: two pauses need two resumes, and a pause before the first resume
        // drops the counter below zero.
        if(mRunning > 0)
        {
            switch(mMode)
            {
                case MODE_COUNT_UP:

                    mCurrentTimeMillis += deltaTimeMillis;
                    if(mCurrentTimeMillis > MAX_TIME_MILLIS)
                        mCurrentTimeMillis = MAX_TIME_MILLIS;
                    else if(mCurrentTimeMillis < 0)
                        mCurrentTimeMillis = 0;
                    parseTime();
                    mTimeText.setText(mStrBuffer);
                    break;

                case MODE_COUNT_DOWN:

                    mCurrentTimeMillis -= deltaTimeMillis;
                    if(mCurrentTimeMillis > MAX_TIME_MILLIS)
                        mCurrentTimeMillis = MAX_TIME_MILLIS;
                    else if(mCurrentTimeMillis < 0)
                        mCurrentTimeMillis = 0;
                    parseTime();
                    mTimeText.setText(mStrBuffer);
                    break;

                case MODE_INACTIVE:
                    break;
            }
        }
    }


    public void start()
    {
        // Do nothing
    }


    public void pause()
    {
        mRunning--;
    }


    public void resume()
    {
        mRunning++;
    }


    public void gameOver(boolean userWin)
    {
        // Stop the chronometer
        mRunning = 0;
    }


    public boolean isWin()
    {
        // By default there is no win condition associated with the chronometer
        return false;
    }


    public boolean isLoose()
    {
        // Only a count-down can lose, and the clamp at zero makes this true exactly when the time
        // is 0.
        return mMode == MODE_COUNT_DOWN ? (mCurrentTimeMillis <= 0) : false;
    }


    /**
     * A negative deltaTime takes time away under the same clamp, and the digits are redrawn at
     * once.
     */
    public boolean addTime(int deltaTime)
    {
        mCurrentTimeMillis += deltaTime;
        if(mCurrentTimeMillis > MAX_TIME_MILLIS)
            mCurrentTimeMillis = MAX_TIME_MILLIS;
        else if(mCurrentTimeMillis < 0)
            mCurrentTimeMillis = 0;
        // An inactive chronometer keeps its one-character infinity buffer, which has no digits.
        if(mMode != MODE_INACTIVE)
        {
            parseTime();
            mTimeText.setText(mStrBuffer);
        }

        // Nothing to be done, always successfull
        return true;
    }


    public void tilesKilled(int numTiles)
    {
        // Do nothing
    }


    public int getTimeMillis()
    {
        return mCurrentTimeMillis;
    }


    private void parseTime()
    {

        // For 83450 ms, time is 8345, giving 5 at index 7 and 4 at index 6; the remaining 83
        // seconds split into 23 and 1 minute, so the text reads 01:23'45. Adding 48 turns a digit
        // into its ASCII character.
        int time    = mCurrentTimeMillis / 10,
            sec,
            min;

        // Units of -- hundredths of seconds per se --
        mStrBuffer.setCharAt(7, (char)(time % 10 + 48));

        // Tens of hundredths of seconds
        time /= 10;
        mStrBuffer.setCharAt(6, (char)(time % 10 + 48));

        time /= 10;
        sec = time % 60;
        min = time / 60;

        // Units of seconds
        mStrBuffer.setCharAt(4, (char)(sec % 10 + 48));

        sec /= 10;
        mStrBuffer.setCharAt(3, (char)(sec % 10 + 48));

        mStrBuffer.setCharAt(1, (char)(min % 10 + 48));

        min /= 10;
        mStrBuffer.setCharAt(0, (char)(min % 10 + 48));
    }
}
