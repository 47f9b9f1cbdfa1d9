package com.mivirix.graphics;

import com.mivirix.lib.FontLib;
import com.mivirix.math.RefSystem2D;
import com.mivirix.util.DoubleLinkedList;

import javax.microedition.khronos.opengles.GL10;

public final class TextParagraph extends Drawable {
  public static final int ALIGNMENT_LEFT            = 0x00;
  public static final int ALIGNMENT_CENTERED        = 0x01;
  public static final int ALIGNMENT_RIGHT           = 0x02;

  // FONT & CHARACTERS
  private FontLib.FontData mFontData;
  private String mText;
  private int mFontId;
  // CHARACTER FORMAT
  private int mColor;
  // PARAGRAPH FORMAT
  private DoubleLinkedList<Line> mLines;
  /**
   * This one iterator is used by every loop over the lines, so one traversal must finish before
   * another begins.
   */
  private DoubleLinkedList<Line>.Iterator mLinesIt;
  private int mParagraphWidth;
  private int mParagraphHeight;
  private int mAlignment;
  /**
   * Stored negated, so it can be passed straight to glTranslatef; getAnchorX and getAnchorY negate
   * it again.
   */
  private int mAnchorX;
  private int mAnchorY;
  // LIBRARIES
  private FontLib mFontLib;

  public TextParagraph(String inputText,int paragraphWidth,int lineOffset,String fontName,FontLib pFontLib) {
    // Check and copy the input string
    if( inputText != null ){
      mText = new String(inputText);
    }
    else{
      throw new IllegalArgumentException("TextParagraph: Invalid text argument");
    }

    // Check and save the paragraph width
    if( paragraphWidth > 0 ){
      mParagraphWidth = paragraphWidth;
    }
    else{
      throw new IllegalArgumentException("TextParagraph: Invalid paragraphWidth argument");
    }

    if( fontName == null ){
      throw new IllegalArgumentException("TextParagraph: Invalid font name");
    }
    if( pFontLib == null ){
      throw new IllegalArgumentException("TextParagraph: Invalid FontLib");
    }

    // Load the font data and save it
    mFontLib = pFontLib;
    mFontId = mFontLib.loadFont(fontName);
    if( mFontId != -1 ){
      mFontData = mFontLib.getFont(mFontId);
      if( mFontData == null ){
        throw new IllegalArgumentException("TextParagraph: Cannot recover font data");
      }
    }
    else{
      throw new IllegalArgumentException("TextParagraph: Font name not found");
    }

    // Create and initialize the lines
    mLines = new DoubleLinkedList<Line>();
    // Lines are built before the alignment and color are set; setAlignment is never called here,
    // so lines stay at x 0 with the default left anchor.
    mLinesIt = mLines.new Iterator();

    // Process the text and create the internal lines data
    setText(lineOffset,fontName,pFontLib);

    mAlignment = ALIGNMENT_LEFT;
    mAnchorX = 0;
    mAnchorY = 0;
    // This runs after the lines exist, so the color reaches every line's Text.
    setColor(0xffffffff);
  }

  public void destroy() {
    for(Line line = mLinesIt.first();line != null;line = mLinesIt.next()){
      line.destroy();
    }
    mLinesIt.destroy();
    mLinesIt = null;
    mLines.destroy();
    mLines = null;

    mFontLib.unloadFont(mFontId);
    mFontLib = null;
  }

  // Super class methods

  public void draw(RefSystem2D refSys, GL10 gl) {
    // Intentionally don't anything
  }

  public void drawIntoScene(RefSystem2D refSys, GL10 gl) {
    Line line = mLinesIt.first();

    if( line != null ){
      gl.glPushMatrix();
      if( refSys != null ){
        gl.glRotatef(refSys.rot,0.0f,0.0f,1.0f);
        gl.glTranslatef(refSys.x,refSys.y,0.0f);
      }
      // Translated after the rotation, so the anchor shift is applied before it, in the
      // paragraph's own axes.
      gl.glTranslatef((float)mAnchorX,(float)mAnchorY,0.0f);
      while( line != null ){
        line.text.drawIntoScene(line.refSys,gl);
        line = mLinesIt.next();
      }
      gl.glPopMatrix();
    }
  }

  public int getTransparencyType() {
    return Sprite.TRANSP_TRANSLUCID;
  }

  public int getTextureCount() {
    return 1;
  }

  public int getTextureId() {
    return mFontData.texData.glId;
  }

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    for(Line line = mLinesIt.first();line != null;line = mLinesIt.next()){
      line.text.setColor(color);
    }

    mColor = color;
  }

  // Own available methods

  public String getText() {
    return mText;
  }

  public int getAlignment() {
    return mAlignment;
  }

  public void setAlignment(int alignment) {
    for(Line line = mLinesIt.first();line != null;line = mLinesIt.next()){
        switch( alignment ){
            case ALIGNMENT_LEFT:
                line.refSys.x = 0.0f;
                line.text.setAnchor(Text.ANCHOR_LEFT);
                break;
            case ALIGNMENT_CENTERED:
                // Centered lines are placed at half the paragraph width and anchored at their own
                // horizontal center.
                line.refSys.x = mParagraphWidth>>1;
                line.text.setAnchor(Text.ANCHOR_HCENTER);
                break;
            case ALIGNMENT_RIGHT:
                line.refSys.x = mParagraphWidth;
                line.text.setAnchor(Text.ANCHOR_RIGHT);
                break;
            default:
                // An invalid value throws on the first line, so nothing is changed; with no lines
                // at all, any value is accepted.
                throw new IllegalArgumentException("TextParagraph: Invalid alignment argument");
        }
    }
    mAlignment = alignment;
  }

  public int getAnchorX() {
    return -mAnchorX;
  }

  public int getAnchorY() {
    return -mAnchorY;
  }

  public void setAnchor(int x,int y) {
    mAnchorX = -x;
    mAnchorY = -y;
  }

  public int getWidth() {
    return mParagraphWidth;
  }

  public int getHeight() {
    return mParagraphHeight;
  }

  // Private methods

  private void setText(int lineOffset,String fontName,FontLib pFontLib) {
    // This width belongs to the word in progress, including its leading space.
    int lineChar = 0;             // Width of the word being built (partialWord)
    int lineLength = 0;           // Width of the words already stored in 'text'
    int textPos = 0;
    int lastStoredTextPos = 0;    // First position of the current line
    int lastSpaceCharacter = -1;  // Position of the last space found (where the line can be cut)
    int textLen = mText.length();
    int lineTopPos = 0;

    // Process text, line by line:
    // - 'text' variable stores all the complete words that fit in the current line. When the
    //   width of the line is bigger than the maximum paragraph width this 'text' variable is
    //   directly added as a new independent line and the processing restarts after the last space.
    // - 'partialWord' variable stores the characters since the last space character (the space
    //   included). When a new space is found the current partialWord is added into the main
    //   text variable and started again with that space.

    String text = new String();
    StringBuffer partialWord = new StringBuffer();

    while( textPos < textLen ){
      int characterWidth;
      boolean isSpace;
      int unicode = mText.codePointAt(textPos);
      textPos += Character.charCount(unicode);

      // Process character info depending of its kind (space, special character or normal one)
      switch( unicode ){
        // Line breaks in the input are dropped; lines here come only from wrapping.
        case '\r': continue;         // Return
        case '\n': continue;         // Endline
        default:
          FontLib.CharData chr = mFontLib.getCharacter(mFontId,unicode);

          // Characters missing in the font are skipped
          if( chr != null ){
            characterWidth = chr.width;
            isSpace = false;
          }
          else{
            continue;
          }
          break;
        case ' ':
          characterWidth = mFontData.spaceWidth;
          isSpace = true;
          break;
        case '\t':
          characterWidth = mFontData.tabWidth;
          isSpace = true;
          break;
      }

      // A space closes the word in progress; the space itself starts the next word and sets the
      // last point where the line can be cut.
      if( isSpace ){
        text += String.valueOf(partialWord);
        lineLength += lineChar;
        partialWord = new StringBuffer();
        partialWord.appendCodePoint(unicode);
        lineChar = characterWidth;
        lastSpaceCharacter = textPos - 1;
      }
      else{
        partialWord.appendCodePoint(unicode);
        lineChar += characterWidth;
      }

      // The second condition stops a cut when the line has no space after its start; one word
      // wider than the paragraph then stays on its line and overflows.
      if( lineLength + lineChar > mParagraphWidth && lastStoredTextPos < lastSpaceCharacter ){
        // The text is big enough to be set into a different line so we store its content in the lines list
        mLines.push_back(new Line(text,fontName,pFontLib,lineTopPos));

        // Increase the text paragraph height
        lineTopPos += mFontData.lineHeight + lineOffset;

        // Restart variables
        text = new String();
        lineLength = 0;
        partialWord = new StringBuffer();
        lineChar = 0;

        // Continue just after the space where the line was cut
        lastStoredTextPos = lastSpaceCharacter + 1;
        // The text is scanned again from just after the cut space, so the overflowing word is
        // measured again on the new line.
        textPos = lastStoredTextPos;
      }
    }

    // Save the last line if it has something
    if( (lineLength + lineChar) > 0 ){
      text += String.valueOf(partialWord);

      // Add the new line to the paragraph
      mLines.push_back(new Line(text,fontName,pFontLib,lineTopPos));

      // Increase height
      lineTopPos += mFontData.lineHeight;
    }

    // Save paragraph height
    mParagraphHeight = lineTopPos;
  }

  // Private helper classes

  private static final class Line {
    public RefSystem2D refSys;
    public Text text;

    public Line(String inputText,String fontName,FontLib pFontLib,float y) {
      // Each line is its own Text, with lineTopPos as its vertical offset.
      refSys = new RefSystem2D(0,y,0);
      text = new Text(inputText,fontName,pFontLib);
    }

    public void destroy() {
      refSys = null;
      text.destroy();
    }
  }

}
