package com.mivirix.lib;

import android.content.Context;

import com.mivirix.util.DoubleLinkedList;
import com.mivirix.util.StrUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Font library class. Reads a font data file and set up the data so
 * the engine can use it.<p>
 * 
 * The library does not offer methods to print text, but rather offers an 
 * interface to the data, so the text can be printed the way you wish.
 */
public final class FontLib 
{
	//////////////////////////////////
	//          CONSTANTS           //
	//////////////////////////////////
	
	private final static int FILE_MAGIC = 0x93B0B34E;
	/**
	 * The version must match exactly, or the constructor fails.
	 */
	private final static int FILE_VERSION = 100;
	
	//////////////////////////////////
	//             DATA             //
	//////////////////////////////////

	public final static class CharData
	{
		/** 
		 * Width of the character. Horizontal space between characters
		 * 			is not included here. 
		 */
		public int width;
		/** Height of the character */
		public int height;
		/** Offset from the baseline */
		public int base;
		/** 
		 * Texture coordinates. Store only the information needed
		 * 			to draw characters. 
		 */
		public float s0, t0, s1, t1;
	}
	
	/**
	 * One glyph entry per character. The codepoint is the search key used by getCharacter.
	 */
	private final static class CharState
	{
		/** Character codepoint */
		public int codepoint;
		/** The data of the character */
		public CharData charData;
	}
	
	public final static class FontData
	{
		/** Line height */
		public int lineHeight;
		/** Space width */
		public int spaceWidth;
		/** Tab width */
		public int tabWidth;
		/** Number of characters */
		public int numChars;
		/** Holds the texture data */
		public TextureLib.TextureData texData;
	}
	
	/**
	 * One entry per font. texId is -1 and fontData.texData is null while refCount is 0.
	 */
	private final static class FontState
	{
		/** Name of the object */
		public String name;
		/** Actual data of the font */
		public FontData fontData;
		/** Character data */
		public DoubleLinkedList<CharState> charState;
		public DoubleLinkedList<CharState>.Iterator charStateIt;
		/** Name of the texture data */
		public String texName;
		
		/** Holds the texture data ID */
		public int texId;
		
		/** ReferenceCounter */
		public int refCount;
	}

	// Library reference
	private TextureLib mTexLib;
	
	// Font data
	private DoubleLinkedList<FontState> mFontState;
	/**
	 * This iterator is shared by destroy, getFontId and loadFont, so those walks must not be
	 * nested.
	 */
	private DoubleLinkedList<FontState>.Iterator mIterator;
	
	//////////////////////////////////
	//         CONSTRUCTORS         //
	//////////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param context
	 * 			Context
	 * @param libFile
	 * 			File ID of the library
	 * @param library
	 * 			Library referenced
	 */
	public FontLib(Context context, int libFile, TextureLib library)
		throws IOException
	{
		if (context == null)
			throw new IOException("FontLib: Invalid context");
		if (library == null)
			throw new IOException("FontLib: Invalid texture library");
		
		mTexLib = library;
		
		// Open file
		InputStream is;
		try {
			is = context.getResources().openRawResource(libFile);
		} catch (Exception e) {
			throw new IOException("FontLib: Cannot open InputStream");
		}
		DataInputStream s;
		try {
			s = new DataInputStream(is);
		} catch (Exception e) {
			is.close();
			throw new IOException("FontLib: Cannot open DataInputStream");
		}
		
		// Read file
		try {
			// Read header
			if (s.readInt() != FILE_MAGIC)
				throw new IOException("Bad file magic");
			if (s.readInt() != FILE_VERSION)
				throw new IOException("Bad file version");
			
			// Read the font data
			FontState fontState;
			CharState charState;
			int i, j, numElems;
			
			mFontState = new DoubleLinkedList<FontState>();
			mIterator = mFontState.new Iterator();
			
			numElems = s.readInt();
			for (i = 0; i < numElems; i++)
			{
				fontState = new FontState();
				fontState.fontData = new FontData();
				
				// Get the name
				fontState.name = StrUtil.ReadUTF8String(s);
				// Four bytes after the font name are skipped unread.
				s.skipBytes(4);
				// Associated texture file
				fontState.texName = StrUtil.ReadUTF8String(s);
				// General info
				fontState.fontData.lineHeight = s.readInt();
				fontState.fontData.spaceWidth = s.readInt();
				fontState.fontData.tabWidth = s.readInt();
				// Char data
				fontState.fontData.numChars = s.readInt();
				fontState.charState = new DoubleLinkedList<CharState>();
				fontState.charStateIt = fontState.charState.new Iterator();
				// Glyphs are kept in file order. getCharacter stops early on the assumption that
				// the file lists codepoints in ascending order; an unsorted file makes some
				// characters unreachable.
				for (j = 0; j < fontState.fontData.numChars; j++)
				{
					charState = new CharState();
					charState.charData = new CharData();
					charState.codepoint = s.readInt();
					charState.charData.width = s.readInt();
					charState.charData.height = s.readInt();
					charState.charData.base = s.readInt();
					charState.charData.s0 = s.readFloat();
					charState.charData.t0 = s.readFloat();
					charState.charData.s1 = s.readFloat();
					charState.charData.t1 = s.readFloat();
					
					fontState.charState.push_back(charState);
				}
				
				// Reference counter
				fontState.refCount = 0;
				// Until the font is loaded, texId and texData stay unset so unloading and lookups
				// can tell it is not loaded.
				fontState.texId = -1;
				fontState.fontData.texData = null;
				
				// Add to the database
				mFontState.push_back(fontState);
			}
		} catch (IOException e) {
			throw new IOException("FontLib: " + e.getMessage());
		} catch (Exception e) {
			throw new IOException("FontLib: Error reading data file");
		} finally {
			s.close();
			is.close();
		}
	}
	
	//////////////////////////////////
	//            PUBLIC            //
	//////////////////////////////////

	/**
	 * Destroys the font library
	 */
	public void destroy()
	{
		FontState fontState;
		CharState charState;
		
		for (fontState = mIterator.first(); fontState != null; 
			fontState = mIterator.next())
		{
			// Only a loaded font owns a texture reference, and it owns exactly one.
			if (fontState.refCount > 0)
				mTexLib.unloadTexture(fontState.texId);
			
			fontState.name = null;
			fontState.texName = null;
			
			for (charState = fontState.charStateIt.first();
				charState != null; charState = fontState.charStateIt.next())
			{
				charState.charData = null;
			}
			fontState.charState.destroy();
			fontState.charState = null;
			fontState.charStateIt.destroy();
			fontState.charStateIt = null;
			
			fontState.fontData.texData = null;
			fontState.fontData = null;
		}
		
		mFontState.destroy();
		mFontState = null;
		mIterator.destroy();
		mIterator = null;
		
		mTexLib = null;
	}
	
	/**
	 * Gets the font ID by the name of the font
	 * 
	 * NOTE: Don't use too much
	 * 
	 * @param fontName
	 * 			Name of the font to search for
	 * 
	 * @return Font ID, or -1 if not found
	 */
	public int getFontId(String fontName)
	{
		int idx = 0;
		
		for (FontState fontState = mIterator.first();
			fontState != null; fontState = mIterator.next())
		{
			// This is a linear scan by name; with duplicate names the first entry's index is
			// returned.
			if (fontState.name.compareTo(fontName) == 0)
				return idx;
			idx++;
		}
		
		return -1;
	}
	
	/**
	 * Loads a font for use. This is performed by simply getting the texture data 
	 * 			need to draw the characters.
	 * 
	 * @param fontName
	 * 			Name of the font to load
	 * 
	 * @return Font ID, or -1 on failure
	 */
	public int loadFont(String fontName)
	{
		FontState fontState;
		int idx = 0;
		
		for (fontState = mIterator.first(); fontState != null; 
			fontState = mIterator.next())
		{
			if (fontState.name.compareTo(fontName) != 0)
			{
				idx++;
				continue;
			}
			// A second load only adds a reference; the texture is not requested again.
			if (fontState.refCount > 0)
			{
				fontState.refCount++;
				return idx;
			}
			
			fontState.texId = mTexLib.loadTexture(fontState.texName);
			if (fontState.texId == -1)
				return -1;
			fontState.fontData.texData = mTexLib.getTexture(fontState.texId);
			// The texture was loaded but yields no data, so its reference is returned before
			// failing. refCount stays 0.
			if (fontState.fontData.texData == null)
			{
				// Unload
				mTexLib.unloadTexture(fontState.texId);
				fontState.texId = -1;
				return -1;
			}
			
			fontState.refCount = 1;
			return idx;
		}
		
		// Not found
		return -1;
	}
	
	/**
	 * Decrements the reference counter and eventually
	 * 			unloads the font. The font is actually
	 * 			unloaded when there are no more references
	 * 			to the font being used.
	 * 
	 * @param fontId
	 * 			Font ID
	 */
	public void unloadFont(int fontId)
	{
		int numFonts = mFontState.size();
		if (fontId >= 0 && fontId < numFonts)
		{
			FontState fontState = mFontState.elementAt(fontId);
			
			// This also runs when the font was never loaded; texId is then -1.
			if (fontState.refCount <= 1)
			{
				mTexLib.unloadTexture(fontState.texId);
				fontState.texId = -1;
				fontState.fontData.texData = null;
				fontState.refCount = 0;
				return;
			}
			
			fontState.refCount--;
		}
	}
	
	/** 
	 * Gets the font information
	 * 
	 * @param fontId
	 * 			Font ID
	 */
	public FontData getFont(int fontId)
	{
		int numFonts = mFontState.size();
		if (fontId >= 0 && fontId < numFonts)
		{

			// This returns data even for an unloaded font, in which case texData is null.
			return mFontState.elementAt(fontId).fontData;
		}
		return null;
	}
	
	/** 
	 * Gets a specific character
	 * 
	 * @param fontId
	 * 			Font ID
	 * @param codepoint
	 * 			Character Unicode codepoint
	 */
	public CharData getCharacter(int fontId, int codepoint)
	{
		int numFonts = mFontState.size();
		if (fontId >= 0 && fontId < numFonts)
		{
			FontState fontState = mFontState.elementAt(fontId);
			CharState charState;
			
			// Characters are sorted by codepoint, so stop once past it
			for (charState = fontState.charStateIt.first(); charState != null;
				charState = fontState.charStateIt.next())
			{
				if (charState.codepoint == codepoint)
					return charState.charData;
				// Glyphs are assumed to be in ascending codepoint order, so nothing later can
				// match.
				if (charState.codepoint > codepoint)
					break;
			}
		}
		return null;
	}
}
