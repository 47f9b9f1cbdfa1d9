package com.mivirix.graphics;

import com.mivirix.lib.FontLib;
import com.mivirix.math.RefSystem2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text it can not be rendered directly:
 * - Only one font at once.
 * - Its size is measured in pixels (no metric system).
 */
public final class Text extends Drawable {

  /**
   * Horizontal flags use bits 0 and 1, vertical flags bits 2 and 3, so one of each can be ORed
   * together; LEFT and TOP are zero and act as the default when no bit of their axis is set.
   */
  public static final int ANCHOR_LEFT               = 0x00;
  public static final int ANCHOR_RIGHT              = 0x01;
  public static final int ANCHOR_HCENTER            = 0x02;
  public static final int ANCHOR_TOP                = 0x00;
  public static final int ANCHOR_BOTTOM             = 0x04;
  public static final int ANCHOR_VCENTER            = 0x08;

  // FONT & CHARACTERS
  private FontLib.FontData mFontData;
  /**
   * Always holds exactly mCapacity chars; unused tail positions are '\000', which fillBuffers
   * passes to getCharacter like any other glyph.
   */
  private StringBuffer mText;
  private int mCapacity;
  private int mFontId;
  private int mColor;
  // GL ANCHOR
  private float mAnchorX;
  private float mAnchorY;
  // ANCHOR
  private int mAnchor;
  // BUFFERS
  private int mBufferPos;
  /**
   * Counts vertices, not characters, after fillBuffers finishes: 6 per drawn glyph.
   */
  private int mNumBufferChars;
  //SIZE
  private int mTextWidth;
  private int mTextHeight;
  // LIBRARIES
  private FontLib mFontLib;

  /**
   * Constructs a text object with an initial string specified. The string is setup with the font
   * defined in fontName (see FontLib) and the total string capacity is set to the string length.
   */
  public Text(String inputText,String fontName,FontLib pFontLib) {
    if( inputText != null ){
      mCapacity = inputText.length();
      if( mCapacity > 0 ){
    	mText = new StringBuffer(inputText);
      }
      else{
    	throw new IllegalArgumentException("Text: Invalid text argument");
      }
    }
    else{
      throw new IllegalArgumentException("Text: Invalid text argument");
    }

    init(fontName,pFontLib);
    fillBuffers();
  }

  /**
   * Constructs a text object with no initial string (the StringBuffer is filled with null
   * characters up to the capacity).
   * The string is setup with the font defined in fontName (see FontLib) and the total string
   * maximum capacity is set to the capacity argument.
   */
  public Text(int capacity,String fontName,FontLib pFontLib) {
    if( capacity > 0 ){
      mCapacity = capacity;
      mText = new StringBuffer(mCapacity);
      // Filling with '\000' makes length equal capacity, so setText can use setCharAt on every
      // index up to mCapacity.
      for(int i = 0;i < mCapacity;i++){ mText.insert(0,'\000'); }
    }
    else{
      throw new IllegalArgumentException("Text: Invalid capacity");
    }

    // No fillBuffers here, so nothing is drawn until setText is called.
    init(fontName,pFontLib);
  }

  public void destroy() {
    mFontLib.unloadFont(mFontId);
    mFontLib = null;

    mText = null;

    // mBufferPos is in vertices; shifting by 2 turns it back into the float offset used at
    // allocation (4 floats per vertex).
    Drawable.FreeMemory(mBufferPos<<2);
  }
  
  /**
   * Returns The StringBuffer which defines the string. Changes to this StringBuffer will not affect
   * the visualization.
   */
  public StringBuffer getText() {
    return mText;
  }

  /**
   * Changes the current string for the new one.
   */
  public void setText(String inputText) {
    if( inputText != null ){
      int tmpSize = inputText.length();

      // The capacity is fixed at construction and the vertex memory is sized for it, so longer
      // strings are rejected instead of grown.
      if( tmpSize <= mCapacity ){
        int i;
        for(i = 0;i < tmpSize;i++){ mText.setCharAt(i,inputText.charAt(i)); }
        for(i = tmpSize;i < mCapacity;i++){ mText.setCharAt(i,'\000'); }
      }
      else{
        throw new IndexOutOfBoundsException("Text: Not enough capacity to store the string");
      }
    }
    else{
      throw new IllegalArgumentException("Text: Invalid text argument");
    }

    // Buffers must be rebuilt before the anchor, because setAnchor reads the width and height that
    // fillBuffers computes.
    fillBuffers();   // Fill the buffers with this new string
    setAnchor(mAnchor);   // Set the anchor
  }

  /**
   * Changes the current string for the new one.
   */
  public void setText(StringBuffer inputText) {
    if( inputText != null ){
      int tmpSize = inputText.length();

      if( tmpSize <= mCapacity ){
        int i;
        for(i = 0;i < tmpSize;i++){ mText.setCharAt(i,inputText.charAt(i)); } 
        for(i = tmpSize;i < mCapacity;i++){ mText.setCharAt(i,'\000'); } 
      }
      else{
        throw new IndexOutOfBoundsException("Text: Not enough capacity to store the string");
      }
    }
    else{
      throw new IllegalArgumentException("Text: Invalid text argument");
    }

    fillBuffers();   // Fill the buffers with this new string

    // Set the anchor
    setAnchor(mAnchor);
  }

  /**
   * Returns the text anchor defined as an OR bitwise operation between one of the horizontal
   * attributes (ANCHOR_LEFT, ANCHOR_RIGHT, ANCHOR_HCENTER) and one of the vertical attributes
   * (ANCHOR_TOP, ANCHOR_BOTTOM, ANCHOR_VCENTER).
   */
  public int getAnchor() {
    return mAnchor;
  }

  /**
   * Changes the anchor to a new value (see getAnchor() for the complete description). The default
   * anchor is defined as (ANCHOR_LEFT | ANCHOR_TOP), this means that the current position
   * refers to the upper-left corner of the text object.
   */
  public void setAnchor(int anchor) {
    // Set the X anchor
    if( (anchor & ANCHOR_RIGHT) != 0 ){
      // Negative offsets shift the quads so the drawing position lands on the chosen edge; for a
      // width of 100, RIGHT gives -100 and HCENTER gives -50.
      mAnchorX = -mTextWidth;
    }
    else if( (anchor & ANCHOR_HCENTER) != 0 ){
      // Integer halving rounds down; a width of 101 gives -50.
      mAnchorX = -(mTextWidth>>1);
    }
    else{
      mAnchorX = 0.0f;
    }

    // Set the Y anchor
    if( (anchor & ANCHOR_BOTTOM) != 0 ){
      mAnchorY = -mTextHeight;
    }
    else if( (anchor & ANCHOR_VCENTER) != 0 ){
      mAnchorY = -(mTextHeight>>1);
    }
    else{
      mAnchorY = 0.0f;
    }

    mAnchor = anchor;
  }

  // Super class methods

  public void draw(RefSystem2D refSys, GL10 gl) {
    // Intentionally don't anything
  }

  public void drawIntoScene(RefSystem2D refSys, GL10 gl) {
    if( mNumBufferChars > 0 ){
      gl.glPushMatrix();
      // The anchor shift comes first in the matrix, so it is applied to the vertices before the
      // rotation and the translation from refSys.
      gl.glTranslatef(mAnchorX,mAnchorY,0.0f);
      if( refSys != null ){
        gl.glRotatef(refSys.rot,0.0f,0.0f,1.0f);
        gl.glTranslatef(refSys.x,refSys.y,0.0f);
      }
      // mBufferPos is the first vertex index and mNumBufferChars the vertex count, both in vertex
      // units.
      gl.glDrawArrays(GL10.GL_TRIANGLES,mBufferPos,mNumBufferChars);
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
    mColor = color;
  }

  // Private methods

  private void init(String fontName,FontLib pFontLib) {
    if( pFontLib != null ){
      mFontLib = pFontLib;
    }
    else{
      throw new IllegalArgumentException("Text: Invalid FontLib");
    }

    if( fontName != null ){
      mFontId = mFontLib.loadFont(fontName);
      if( mFontId != -1 ){
        mFontData = mFontLib.getFont(mFontId);
        if( mFontData == null ){
          throw new IllegalArgumentException("Text: Cannot recover font data");
        }
      }
      else{
        throw new IllegalArgumentException("Text: Font name not found");
      }
    }
    else{
      throw new IllegalArgumentException("Text: Invalid font name");
    }

    // Each glyph is two triangles of 3 vertices with x, y, u and v, so 6*4 = 24 floats per
    // character.
    mBufferPos = Drawable.AllocateMemory(mCapacity*24);
    // For example, a float offset of 48 becomes vertex index 12, the first argument glDrawArrays
    // expects.
    mBufferPos >>= 2;                     // 24 floats per char; position kept in vertices (4 floats each)
    mNumBufferChars = 0; 

    mAnchorX = 0.0f;
    mAnchorY = 0.0f;
    mAnchor = 0;

    mTextWidth = 0;
    mTextHeight = 0;

    mColor = 0xffffffff; // Default text color set to white
  }

  private void fillBuffers() {
    // textPos is a char index; it steps over both chars of a surrogate pair.
    int textLen = mText.length();
    int textPos = 0;
    float strWidth = 0.0f;
    float strMaxWidth = 0.0f;
    float nextLine = 0.0f;

    // Initialize buffers
    mBuffer.position(mBufferPos<<2);
    mNumBufferChars = 0;

    while( textPos < textLen ){
      int unicode = mText.codePointAt(textPos);
      switch( unicode ){
        case ' ': strWidth += (float)mFontData.spaceWidth; break;
        case '\t': strWidth += (float)mFontData.tabWidth; break;
        // '\r' starts a new column at x 0, while '\n' only moves down; a line break needs both
        // characters.
        case '\r':
            if( strWidth > strMaxWidth ){
                strMaxWidth = strWidth;
            }
            strWidth = 0.0f;
            break;
        case '\n':
            nextLine += (float)mFontData.lineHeight;
            break;
        default:
            FontLib.CharData tmpChar = mFontLib.getCharacter(mFontId,unicode);
            // Glyphs missing from the font add neither vertices nor width.
            if( tmpChar != null ){
                // Vertex data
                mData[0] = strWidth;               mData[1] = nextLine;                   // x0,y0
                mData[2] = tmpChar.s0;             mData[3] = tmpChar.t0;                 // u0,v0
                mData[4] = strWidth+tmpChar.width; mData[5] = nextLine;                   // x1,y1
                mData[6] = tmpChar.s1;             mData[7] = tmpChar.t0;                 // u1,v1
                mData[8] = strWidth;               mData[9] = nextLine+tmpChar.height;    // x2,y2
                mData[10] = tmpChar.s0;            mData[11] = tmpChar.t1;                // u2,v2
                mData[12] = strWidth;              mData[13] = nextLine+tmpChar.height;   // x2,y2
                mData[14] = tmpChar.s0;            mData[15] = tmpChar.t1;                // u2,v2
                mData[16] = strWidth+tmpChar.width;mData[17] = nextLine;                  // x1,y1
                mData[18] = tmpChar.s1;            mData[19] = tmpChar.t0;                // u1,v1
                mData[20] = strWidth+tmpChar.width;mData[21] = nextLine+tmpChar.height;   // x3,y3
                mData[22] = tmpChar.s1;            mData[23] = tmpChar.t1;                // u3,v3

                mBuffer.put(mData,0,24);
                mNumBufferChars++;
                strWidth += tmpChar.width;
            }
            break;
      }
      textPos += Character.charCount(unicode);
    }

    // For example, 5 glyphs give 30 vertices.
    mNumBufferChars *= 6;   // Two triangles per char (i.e 3+3 = 6 vertices per char)

    // Final width and height
    if( strWidth > strMaxWidth ){
        mTextWidth = (int)strWidth;
    }
    else{
        mTextWidth = (int)strMaxWidth;
    }
    // The height counts the last line too, so one line of text is one lineHeight tall.
    mTextHeight = (int)nextLine + mFontData.lineHeight;
  }

}
