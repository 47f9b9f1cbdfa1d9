package com.mivirix.widgets;

import com.mivirix.core.Core;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Text;
import com.mivirix.math.RefSystem2D;

/*
 * Simple, updatable, text-based FPS meter.
 */
public final class FPSMeter {
  private Scene             mScene;
  private Scene.Node        mText;
  private StringBuffer      mStrBuffer;
  private int               mCurrentFrame;
    
  /*
   * Constructor. If 'font' is null, this method fails.
   */
  public FPSMeter( String font, RefSystem2D refSys, Scene scene ) {
    if ( font == null ) {
     	throw new IllegalArgumentException( "FPSMeter: Invalid font argument" );
   	}
        
    mScene    = scene;
    // The text starts as two characters so update can overwrite both positions in place.
    final Text text = new Text( "00", font, Core.GetDefaultFontLib() );
    mText     = mScene.add( text, refSys, 0 );
    mStrBuffer = new StringBuffer( "00" );
    mCurrentFrame = 0;
  }
  
  /*
   * Destructor.
   */
  public void destroy() {
    mText.getDrawable().destroy();
    mScene.remove( mText );
    mText = null;
    mScene = null;        
    mStrBuffer = null;    
  }
    
  /*
   * Updates the FPS meter with current 'deltaTimeMillis'.
   * The displayed value is refreshed every 4 frames, showing two digits.
   */
  public void update( int deltaTimeMillis ) {
    // The first call, at frame 0, always refreshes the display.
    if ( mCurrentFrame % 4 == 0 ) {
      // Integer truncation applies here. For example, 16 ms gives 62.5, which is shown as 62.
      final int fps = (int) ( 1000.0f / deltaTimeMillis );
      // Adding 48 turns a digit 0 to 9 into its ASCII character. Values above 99 keep only the
      // last two digits, so 125 shows "25".
      mStrBuffer.setCharAt( 1, ( char )( fps % 10 + 48 ) );
      mStrBuffer.setCharAt( 0, ( char )( fps / 10 % 10 + 48 ) );
      ( ( Text )mText.getDrawable() ).setText( mStrBuffer );
    }        
        
    ++mCurrentFrame;
  }
}
