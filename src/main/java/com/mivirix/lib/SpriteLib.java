package com.mivirix.lib;

import android.content.Context;

import com.mivirix.graphics.Sprite;
import com.mivirix.util.DoubleLinkedList;
import com.mivirix.util.StrUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Library of sprites class. Reads a sprite file and set up the data so
 * the engine can use it.
 */
public final class SpriteLib 
{
	//////////////////////////////////
	//          CONSTANTS           //
	//////////////////////////////////
	
	private final static int FILE_MAGIC = 0xD3A1F566;
	/**
	 * The version must match exactly, or the constructor fails.
	 */
	private final static int FILE_VERSION  = 100;
	
	//////////////////////////////////
	//             DATA             //
	//////////////////////////////////
	
	public final static class SpriteData
	{
		/** The texture data */
		public TextureLib.TextureData texData;
		/** Does the image need to be rotated? */
		public boolean isRotated;
		/** The width and height of the sprite */
		public int width, height;
		/** The anchor points of the sprite */
		public int anchorX, anchorY;
		/** Texture mapping values */
		public float s0, t0, s1, t1;
		/** Background transparency type */
		public int transpType;
		/** Tint color */
		public int color;
	}
	
	/**
	 * One entry per sprite. texId is -1 and sprData.texData is null while refCount is 0.
	 */
	private final static class SpriteState
	{
		/** The name of the sprite */
		public String name;
		/** The sprite data */
		public SpriteData sprData;
		
		/** Texture to use */
		public String texName;
		public int texId;
		
		/** ReferenceCounter */
		public int refCount;
	}
	
	// References to other libraries
	private TextureLib mTexLib;
	
	// Sprite data
	private DoubleLinkedList<SpriteState> mSpriteState;
	/**
	 * This iterator is shared by destroy and loadSprite, so those walks must not be nested.
	 */
	private DoubleLinkedList<SpriteState>.Iterator mIterator;
	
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
	 * 			Library of texture data
	 * 
	 * @throws IOException
	 */
	public SpriteLib(Context context, int libFile, TextureLib library) 
		throws IOException
	{
		if (context == null)
			throw new IOException("SpriteLib: Invalid context");
		if (library == null)
			throw new IOException("SpriteLib: Invalid texture library");
		
		mTexLib = library;
		
		// Open file
		InputStream is;
		try {
			is = context.getResources().openRawResource(libFile);
		} catch (Exception e) {
			throw new IOException("SpriteLib: Cannot open InputStream");
		}
		DataInputStream s;
		try {
			s = new DataInputStream(is);
		} catch (Exception e) {
			is.close();
			throw new IOException("SpriteLib: Cannot open DataInputStream");
		}
		
		// Read the file
		try {
			// Header
			if (s.readInt() != FILE_MAGIC)
				throw new IOException("Bad file magic");
			if (s.readInt() != FILE_VERSION)
				throw new IOException("Bad file version");
			
			// Data
			SpriteState ss;
			int i, numElems;
			
			mSpriteState = new DoubleLinkedList<SpriteState>();
			mIterator = mSpriteState.new Iterator();
			
			numElems = s.readInt();
			for (i = 0; i < numElems; i++)
			{
				// Set up sprite
				ss = new SpriteState();
				ss.sprData = new SpriteData();
				
				ss.name = StrUtil.ReadUTF8String(s);
				// Four bytes after the sprite name are skipped unread.
				s.skipBytes(4);
				ss.texName = StrUtil.ReadUTF8String(s);
				// Any nonzero value marks the sprite as rotated.
				if (s.readInt() == 0)
					ss.sprData.isRotated = false;
				else
					ss.sprData.isRotated = true;
				ss.sprData.width = s.readInt();
				ss.sprData.height = s.readInt();
				ss.sprData.anchorX = s.readInt();
				ss.sprData.anchorY = s.readInt();
				ss.sprData.s0 = s.readFloat();
				ss.sprData.t0 = s.readFloat();
				ss.sprData.s1 = s.readFloat();
				ss.sprData.t1 = s.readFloat();
				ss.sprData.transpType = s.readInt();
				// Unknown transparency types fall back to type 0
				if (ss.sprData.transpType != Sprite.TRANSP_OPAQUE &&
					ss.sprData.transpType != Sprite.TRANSP_TRANSPARENT &&
					ss.sprData.transpType != Sprite.TRANSP_TRANSLUCID)
					ss.sprData.transpType = Sprite.TRANSP_OPAQUE;
				ss.sprData.color = s.readInt();
				ss.refCount = 0;
				ss.texId = -1;
				
				ss.sprData.texData = null;
				
				// Add to list
				mSpriteState.push_back(ss);
			}
		} catch (IOException e) {
			throw new IOException("SpriteLib: " + e.getMessage());
		} catch (Exception e) {
			throw new IOException("SpriteLib: Error reading data file");
		} finally {
			s.close();
			is.close();
		}
	}
	
	//////////////////////////////////
	//           PUBLIC API         //
	//////////////////////////////////
	
	/**
	 * Destroys the sprite library
	 */
	public void destroy()
	{
		SpriteState ss;
		
		for (ss = mIterator.first(); ss != null; ss = mIterator.next())
		{
			// Only a loaded sprite owns a texture reference, and it owns exactly one.
			if (ss.refCount > 0)
				mTexLib.unloadTexture(ss.texId);
			ss.sprData.texData = null;
			ss.sprData = null;
			ss.name = null;
			ss.texName = null;
		}
		
		mSpriteState.destroy();
		mSpriteState = null;
		mIterator.destroy();
		mIterator = null;
		
		mTexLib = null;
	}
	
	/** 
	 * Tries to load a sprite onto memory with the texture associated as well
	 * 
	 * @param sprName
	 * 			Name of the sprite
	 * 
	 * @return Returns the sprite ID, or -1 on failure
	 */
	public int loadSprite(String sprName)
	{
		int idx = 0;
		
		// The sprite ID is the list position; with duplicate names the first entry wins.
		for (SpriteState ss = mIterator.first(); ss != null; ss = mIterator.next())
		{
			if (ss.name.compareTo(sprName) != 0)
			{
				idx++;
				continue;
			}
			
			// A repeat load only adds a reference; the texture is not requested again.
			if (ss.refCount > 0)
			{
				ss.refCount++;
				return idx;
			}
			
			// Load the texture first
			ss.texId = mTexLib.loadTexture(ss.texName);
			if (ss.texId == -1)
				return -1;
			ss.sprData.texData = mTexLib.getTexture(ss.texId);
			// The texture loaded but gave no data, so the reference is returned before failing.
			// refCount stays 0.
			if (ss.sprData.texData == null)
			{
				// Unload
				mTexLib.unloadTexture(ss.texId);
				ss.texId = -1;
				return -1;
			}
			// refCount becomes 1 only after the texture data is in place, so getSprite never
			// returns data without a texture.
			ss.refCount = 1;
			return idx;
		}
		
		// Not found
		return -1;
	}
	
	/**	
	 * Unloads the sprite. Simply unloads the texture related.<p>
	 * 
	 * @param sprId 
	 * 			ID of the sprite to unload
	 */
	public void unloadSprite(int sprId)
	{
		int numSprites = mSpriteState.size();
		
		// Out-of-range ids, including -1, are ignored. AnimationLib relies on this when unloading
		// frames it never loaded.
		if (sprId >= 0 && sprId < numSprites)
		{
			SpriteState ss = mSpriteState.elementAt(sprId);
			// This also runs for a sprite that was never loaded, passing texId -1.
			if (ss.refCount <= 1)
			{
				mTexLib.unloadTexture(ss.texId);
				ss.texId = -1;
				ss.sprData.texData = null;
				ss.refCount = 0;
				return;
			}
			ss.refCount--;
		}
	}
	
	/** 
	 * Returns an sprite data structure.
	 * 
	 * @param sprId
	 * 			Sprite ID
	 * @return
	 * 			Returns the sprite data structure or null if the sprite is not
	 * 			loaded
	 */
	public SpriteData getSprite(int sprId)
	{
		int numSprites = mSpriteState.size();
		
		if (sprId >= 0 && sprId < numSprites)
		{
			SpriteState ss = mSpriteState.elementAt(sprId);
			
			// Data is returned only while loaded; texData is null otherwise.
			if (ss.refCount > 0)
				return ss.sprData;
		}
		
		return null;
	}

}
