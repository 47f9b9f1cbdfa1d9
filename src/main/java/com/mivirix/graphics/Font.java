/*
 * Wraps one font of a FontLib, looks it up by name once in the constructor, and answers metric
 * queries from its FontData. Per-character sizes and bases go back to the library by font id and
 * code point, while carriage return, line feed, space and tab are handled without a lookup.
 * getTextSize adds up these widths across a string to measure its bounding box. After destroy the
 * data and library references are null, so calling any other method throws NullPointerException.
 */
package com.mivirix.graphics;

import com.mivirix.lib.FontLib;
import com.mivirix.math.Point2D;

/**
 * Encapsulates a font and its operations.
 */
public final class Font
{
    /** Font id.  */
    private int mFontId;
    
    /** Font data. */
    private FontLib.FontData mFontData;
    
    /** Font library. */
    private FontLib mFontLib;
    
    /**
     * Creates a font from a font library.
     * 
     * @param fontName Font name.
     * @param fontLib Font library.
     */
    public Font(String fontName, FontLib fontLib)
    {
        super();
        
        // Load font.
        if (fontLib == null)
        {
            throw new IllegalArgumentException("Font: Invalid FontLib");
        }
        mFontLib = fontLib;
        
        if (fontName == null)
        {
            throw new IllegalArgumentException("Font: Invalid font name");
        }
        // getFontId reports an unknown name as -1; the id is kept because getCharacter needs it
        // for every lookup.
        mFontId = fontLib.getFontId(fontName);
        if (mFontId == -1)
        {
            throw new IllegalArgumentException("Font: Font name not found");
        }
        
        mFontData = fontLib.getFont(mFontId);
        if (mFontData == null)
        {
            throw new IllegalArgumentException("Font: Cannot recover font data");
        }
    }
    
    public final void destroy()
    {
        mFontLib = null;
        mFontData = null;
    }
    
    public final int getCharCount()
    {
        return mFontData.numChars;
    }
    
    public final int getSpaceWidth()
    {
        return mFontData.spaceWidth;
    }
    
    public final int getTabWidth()
    {
        return mFontData.tabWidth;
    }
    
    public final int getLineHeight()
    {
        return mFontData.lineHeight;
    }
    
    public final void getCharSize(int codepoint, Point2D size)
    {
        if (size == null)
        {
            throw new IllegalArgumentException("Font: Invalid size argument");
        }
        
        // Line breaks take no room; space and tab advance by the font's fixed widths and are a
        // full line high.
        switch (codepoint)
        {
            case '\r': // Carriage return.
            {
                // Nothing.
                size.x = 0;
                size.y = 0;
            }
            break;
            case '\n': // New Line.
            {
                // Nothing.
                size.x = 0;
                size.y = 0;
            }
            break;
            case 0x20: // Space.
            {
                // It is a space, just move forward.
                size.x = mFontData.spaceWidth;
                size.y = mFontData.lineHeight;
            }
            break;
            case 0x09: // Tab.
            {
                // It is a tab, just move forward.
                size.x = mFontData.tabWidth;
                size.y = mFontData.lineHeight;
            }
            break;
            default:
            {
                // Get character.
                FontLib.CharData cd = mFontLib.getCharacter(mFontId, codepoint);
                // A code point that the font lacks measures 0 by 0 rather than failing.
                if (cd != null)
                {
                    size.x = cd.width;
                    size.y = cd.height;
                }
                else
                {
                    size.x = 0;
                    size.y = 0;
                }
            }
        }
    }
    
    public final int getCharBase(int codepoint)
    {
        // Whitespace, line breaks and characters missing from the font all report a base of 0.
        switch (codepoint)
        {
            case '\r': // Carriage return.
            {
                return 0;
            }
            case '\n': // New Line.
            {
                return 0;
            }
            case 0x20: // Space.
            {
                return 0;
            }
            case 0x09: // Tab.
            {
                return 0;
            }
            default:
            {
                // Get character.
                FontLib.CharData cd = mFontLib.getCharacter(mFontId, codepoint);
                if (cd != null)
                {
                    return cd.base;
                }
                return 0;
            }
        }
    }
    
    public final void getTextSize(String text, Point2D size)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Font: Invalid text argument");
        }
        if (size == null)
        {
            throw new IllegalArgumentException("Font: Invalid size argument");
        }
        
        // offsetX is the width of the current line, offsetY the height added by line feeds, and
        // maxX the widest line closed so far.
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float maxX = 0.0f;
        
        int codepoint;
        // codePointAt() takes a char index, so the index steps over both chars of a surrogate pair.
        int numChars = text.length();
        for (int currentChar = 0; currentChar < numChars;
                currentChar += Character.charCount(codepoint))
        {
            codepoint = text.codePointAt(currentChar);
            switch (codepoint)
            {
                // Only a carriage return closes a line for width purposes: it records the width
                // and resets offsetX.
                case '\r': // Carriage return.
                {
                    if (offsetX > maxX)
                    {
                        maxX = offsetX;
                    }
                    offsetX = 0.0f;
                }
                break;
                case '\n': // New Line.
                {
                    // A line feed adds height but keeps offsetX, so text split only by '\n' is as
                    // wide as its lines laid end to end in one row.
                    offsetY += mFontData.lineHeight;
                }
                break;
                case 0x20: // Space.
                {
                    // It is a space, just move forward.
                    offsetX += mFontData.spaceWidth;
                }
                break;
                case 0x09: // Tab.
                {
                    // It is a tab, just move forward.
                    offsetX += mFontData.tabWidth;
                }
                break;
                default:
                {
                    // Get character.
                    FontLib.CharData cd = mFontLib.getCharacter(mFontId, codepoint);
                    if (cd != null)
                    {
                        offsetX += cd.width;
                    }
                }
            }
        }
        
        // Write the output.
        if (offsetX > maxX)
        {
            size.x = (int)offsetX;
        }
        else
        {
            size.x = (int)maxX;
        }
        // One lineHeight is added for the first line, so an empty string measures 0 wide and
        // lineHeight high.
        size.y = (int)offsetY + mFontData.lineHeight;
    }
}
