package com.mivirix.lib;

import android.content.Context;

import com.mivirix.graphics.Animation;
import com.mivirix.util.DoubleLinkedList;
import com.mivirix.util.StrUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Animation library class. Reads an animation data file and set up
 * the data so the engine can use it. OpenGL textures are not used
 * directly, use <code>SpriteLib</code> for that.
 */
public final class AnimationLib 
{
	//////////////////////////////////
	//          CONSTANTS           //
	//////////////////////////////////
    
	private final static int FILE_MAGIC = 0xAA5B298F;
	/**
	 * The version must match exactly; any other value makes the constructor fail rather than
	 * attempt to parse the file.
	 */
	private final static int FILE_VERSION  = 100;
	
	//////////////////////////////////
	//             DATA             //
	//////////////////////////////////
	
	public final static class AnimationData
	{
		/** Playback speed in frames per second */
		public float fps;
		/** The number of frames */
		public int numFrames;
		/** Animation mode */
		public int mode;
		/** Play loop */
		public boolean hasLoop;
		/** The sprite data for each frame */
		public SpriteLib.SpriteData[] frame;
	}
	
	/**
	 * One entry per animation in the file. sprName and sprId are parallel arrays of length
	 * numFrames. sprId holds -1 until the animation is loaded, and refCount 0 means not loaded.
	 */
	private final static class AnimationState
	{
		/** The name of the animation. Used for searching */
		public String name;
		/** The data of the animation */
		public AnimationData aniData;
		/** The name of the sprites */
		public String[] sprName;
		/** The sprite IDs */
		public int[] sprId;
		
		/** ReferenceCounter */
		public int refCount;
	}
	
	// References to other libraries
	private SpriteLib mSprLib;
	
	// Animation data
	private DoubleLinkedList<AnimationState> mAnimationState;
	private DoubleLinkedList<AnimationState>.Iterator mIterator;
	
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
	 * 			Library of sprite data
	 * 
	 * @throws IOException
	 */
	public AnimationLib(Context context, int libFile, SpriteLib library) 
		throws IOException
	{
		if (context == null)
			throw new IOException("AnimationLib: Invalid context");
		if (library == null)
			throw new IOException("AnimationLib: Invalid sprite library");
		
		mSprLib = library;
		
		// Open file
		InputStream is;
		try {
			is = context.getResources().openRawResource(libFile);
		} catch (Exception e) {
			throw new IOException("AnimationLib: Cannot open InputStream");
		}
		DataInputStream s;
		try {
			s = new DataInputStream(is);
		} catch (Exception e) {
			is.close();
			throw new IOException("AnimationLib: Cannot open DataInputStream");
		}
		
		// Read the file
		try {
			// Header
			if (s.readInt() != FILE_MAGIC)
				throw new IOException("Bad file magic");
			if (s.readInt() != FILE_VERSION)
				throw new IOException("Bad file version");
			
			// Data
			AnimationState as;
			int i, j, numElems;
			
			mAnimationState = new DoubleLinkedList<AnimationState>();
			// This single iterator is shared by destroy and loadAnimation, so those walks must not
			// be nested or interleaved.
			mIterator = mAnimationState.new Iterator();
			
			numElems = s.readInt();
			for (i = 0; i < numElems; i++)
			{
				as = new AnimationState();
				
				// Allocate space for the animation data structure
				as.aniData = new AnimationData();
				
				// Set up the element
				as.name = StrUtil.ReadUTF8String(s);
				// Four bytes after the name are skipped unread; the record layout depends on them
				// being present.
				s.skipBytes(4);
				as.aniData.numFrames = s.readInt();
				// All three per-frame arrays are sized from the file's frame count. A negative
				// count throws here and surfaces as the generic read error below.
				as.sprName = new String[as.aniData.numFrames];
				as.sprId = new int[as.aniData.numFrames];
				as.aniData.frame = new SpriteLib.SpriteData[as.aniData.numFrames];
				as.aniData.fps = s.readFloat();
				as.aniData.mode = s.readInt();
				// Unknown modes fall back to mode 0
				if (as.aniData.mode != Animation.MODE_FORWARD && 
					as.aniData.mode != Animation.MODE_BACKWARD &&
					as.aniData.mode != Animation.MODE_PINGPONG)
				{
					as.aniData.mode = Animation.MODE_FORWARD;
				}
				// Any nonzero value enables looping, not only 1.
				if (s.readInt() == 0)
					as.aniData.hasLoop = false;
				else
					as.aniData.hasLoop = true;
				for (j = 0; j < as.aniData.numFrames; j++)
				{
					as.sprName[j] = StrUtil.ReadUTF8String(s);
					as.sprId[j] = -1;
				}
				
				as.refCount = 0;
				
				// Add to the list
				mAnimationState.push_back(as);
			}
		} catch (IOException e) {
			// Read failures are rethrown with the class prefix so the caller sees which library
			// file failed.
			throw new IOException("AnimationLib: " + e.getMessage());
		} catch (Exception e) {
			throw new IOException("AnimationLib: Error reading data file");
		} finally {
			s.close();
			is.close();
		}
	}
	
	//////////////////////////////////
	//           PUBLIC API         //
	//////////////////////////////////
	
	/**
	 * Destroys the animation library
	 */
	public void destroy()
	{
		AnimationState as;
		int i;
		
		for (as = mIterator.first(); as != null; as = mIterator.next())
		{
			for (i = 0; i < as.aniData.numFrames; i++)
			{
				// A loaded animation holds exactly one sprite reference per frame, whatever its
				// own count, so each sprite is released once here.
				if (as.refCount > 0)
					mSprLib.unloadSprite(as.sprId[i]);
				as.aniData.frame[i] = null;
				as.sprName[i] = null;
			}
			as.aniData.frame = null;
			as.aniData = null;
			as.name = null;
			as.sprId = null;
			as.sprName = null;
		}
		
		mAnimationState.destroy();
		mAnimationState = null;
		mIterator.destroy();
		mIterator = null;
		mSprLib = null;
	}
	
	/** 
	 * Tries to load an animation onto memory. This is performed by loading all the
	 * 			sprites the animation needs.<p>
	 * 
	 * 			All sprite files referenced by the animation are loaded.
	 * 			If a sprite cannot be loaded, the sprites already loaded
	 * 			for the animation are unloaded again.
	 * 
	 * @param name
	 * 			Name of the animation to use
	 * 
	 * @return Returns the animation ID, or -1 on failure
	 */
	public int loadAnimation(String name)
	{
		// The animation ID is the entry's position in the list. IDs stay valid only because the
		// list is never reordered or shrunk after construction. With duplicate names, the first
		// match wins.
		int idx = 0;
		
		for (AnimationState as = mIterator.first(); as != null; as = mIterator.next())
		{
			if (as.name.compareTo(name) != 0)
			{
				idx++;
				continue;
			}
			
			// An already loaded animation only gains a reference; its sprites are not loaded
			// again.
			if (as.refCount > 0)
			{
				as.refCount++;
				return idx;
			}
			
			for (int i = 0; i < as.aniData.numFrames; i++)
			{
				// Load the actual sprite
				as.sprId[i] = mSprLib.loadSprite(as.sprName[i]);
				// Sprite i failed to load, so only frames 0 to i-1 are released. For example,
				// failing at i = 2 unloads frames 0 and 1.
				if (as.sprId[i] == -1)
				{
					// Could not load the sprite. Unload all sprites and fail
					for (int k = 0; k < i; k++)
						mSprLib.unloadSprite(as.sprId[k]);
					return -1;
				}
				// Get the sprite
				as.aniData.frame[i] = mSprLib.getSprite(as.sprId[i]);
				// Sprite i did load here, so the rollback includes it (k <= i).
				if (as.aniData.frame[i] == null)
				{
					// Could not get the sprite. Unload all sprites and fail
					for (int k = 0; k <= i; k++)
						mSprLib.unloadSprite(as.sprId[k]);
					return -1;
				}
			}
			
			// refCount is set only after every frame succeeded, so a partial load never looks
			// loaded.
			as.refCount = 1;
			return idx;
		}
		
		// Not found
		return -1;
	}
	
	/**	
	 * Unloads the animation from memory. Simply unloads all sprites related.<p>
	 * 
	 * @param aniId 
	 * 			ID of the animation to unload
	 */
	public void unloadAnimation(int aniId)
	{
		int numAnimations = mAnimationState.size();
		
		if (aniId >= 0 && aniId < numAnimations)
		{
			AnimationState as = mAnimationState.elementAt(aniId);
			
			// This branch also runs on an unloaded animation (refCount 0). It passes ids of -1,
			// which SpriteLib.unloadSprite ignores through its range check.
			if (as.refCount <= 1)
			{
				for (int i = 0; i < as.aniData.numFrames; i++)
				{
					mSprLib.unloadSprite(as.sprId[i]);
					as.sprId[i] = -1;
				}
				
				as.refCount = 0;
				
				return;
			}
			// Extra references only decrement; sprites stay loaded until the last reference goes.
			as.refCount--;
		}
	}
	
	/** 
	 * Returns an animation data structure. The animation must be loaded first in order
	 * 			to get it.
	 * 
	 * @param aniId
	 * 			Animation ID
	 * @return
	 * 			Returns the animation data structure or null if the animation is not
	 * 			loaded
	 */
	public AnimationData getAnimation(int aniId)
	{
		int numAnimations = mAnimationState.size();
		
		if (aniId >= 0 && aniId < numAnimations)
		{
			AnimationState as = mAnimationState.elementAt(aniId);
			
			// Data is handed out only while loaded, because frame entries are filled in by
			// loadAnimation.
			if (as.refCount > 0)
				return as.aniData;
		}
		
		return null;
	}

}
