/*
 * Holds process-wide static state: default library instances and an optional dialog manager, each
 * stored and read through a paired static setter and getter, plus two shared lists. Register and
 * Unregister keep a list of reallocable objects without duplicates, and Reallocate walks it in
 * registration order, passing each object the GL context. RequestDeferredTransfer and
 * CancelDeferredTransfer keep a second list the same way. Both lists are public, and Loop reads
 * the transfer list's size while holding the Core class lock, the same lock these synchronized
 * static methods take.
 */
package com.mivirix.core;

import android.os.SystemClock;

import com.mivirix.lib.AnimationLib;
import com.mivirix.lib.FontLib;
import com.mivirix.lib.IDeferredLoadable;
import com.mivirix.lib.IReallocable;
import com.mivirix.lib.SpriteLib;
import com.mivirix.lib.StringLib;
import com.mivirix.lib.TextureLib;
import com.mivirix.util.DoubleLinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every member is static, so one set of defaults and lists is shared by all threads in the
 * process.
 */
public final class Core
{	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS ATTRIBUTES ------------------------------------------------------------------- */
	
	/* Default libraries */
	private static TextureLib		mTextureLib		= null;
	private static SpriteLib		mSpriteLib		= null;
	private static AnimationLib		mAnimationLib	= null;
	private static FontLib			mFontLib		= null;
	private static StringLib		mStringLib		= null;
	
	/* Dialog manager */
	private static IDialogManager	mDlgManager		= null;
	
	/* Transfer list for background clients */
	public static final DoubleLinkedList<IDeferredLoadable>	mTransferList = new DoubleLinkedList<IDeferredLoadable>();
	
	/* Reallocable objects list */
	public static final DoubleLinkedList<IReallocable>	mRegisteredReallocables = new DoubleLinkedList<IReallocable>();
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS METHODS ---------------------------------------------------------------------- */
	
	
	/* Getters & Setters */
	public static int GetCurrentTime() { return (int)SystemClock.uptimeMillis(); }
	/**
	 * Returns null until SetDialogManager has been called, and callers must allow for that.
	 */
	public static IDialogManager GetDialogManager() { return mDlgManager; }
	public static TextureLib GetDefaultTextureLib() { return mTextureLib; }
	public static SpriteLib GetDefaultSpriteLib() { return mSpriteLib; }
	public static AnimationLib GetDefaultAnimationLib() { return mAnimationLib; }
	public static FontLib GetDefaultFontLib() { return mFontLib; }
	public static StringLib GetDefaultStringLib() { return mStringLib; }
	public static void SetDialogManager( IDialogManager dlgManager ) { mDlgManager = dlgManager; }
	public static void SetDefaultTextureLib( TextureLib defTextureLib ) { mTextureLib = defTextureLib; }
	public static void SetDefaultSpriteLib( SpriteLib defSpriteLib ) { mSpriteLib = defSpriteLib; }
	public static void SetDefaultAnimationLib( AnimationLib defAnimationLib ) { mAnimationLib = defAnimationLib; }
	public static void SetDefaultFontLib( FontLib defFontLib ) { mFontLib = defFontLib; }
	public static void SetDefaultStringLib( StringLib defStringLib ) { mStringLib = defStringLib; }
	
	
	
	/* ----- REALLOC MANAGEMENT ----- */
	
	
	/* Register/Unregister */
	public static synchronized void RegisterReallocable( IReallocable realloc )
	{	if ( !mRegisteredReallocables.contains( realloc ) )
			mRegisteredReallocables.push_back( realloc );
	}
	
	/**
	 * Only the first match is removed, which is enough because RegisterReallocable never adds the
	 * same object twice; an object that was never registered gives an index below zero and is
	 * ignored.
	 */
	public static synchronized void UnregisterReallocable( IReallocable realloc )
	{	int idx = mRegisteredReallocables.firstIndexOf( realloc );
		if ( idx >= 0 )
			mRegisteredReallocables.removeAt( idx );
	}
	
	/* Reallocate registered objects */
	public static synchronized void Reallocate( GL10 gl )
	{	int count = mRegisteredReallocables.size();
		// The size is read once before the loop, and the whole pass runs under the class lock, so
		// registrations from other threads wait until every object has been reallocated.
		for ( int i = 0; i < count; ++i )
			mRegisteredReallocables.elementAt( i ).reallocate( gl );
	}
	
	
	
	/* ----- LOADING MANAGEMENT ----- */
	
	
	/* Request background loading */
	public static synchronized void RequestDeferredTransfer( IDeferredLoadable defLoad )
	{	if ( !mTransferList.contains( defLoad ) )
			mTransferList.push_back( defLoad );	
	}
	
	/**
	 * Cancelling a transfer that is not queued does nothing, because firstIndexOf returns a
	 * negative index.
	 */
	public static synchronized void CancelDeferredTransfer( IDeferredLoadable defLoad )
	{	int idx = mTransferList.firstIndexOf( defLoad );
		if ( idx >= 0 )
			mTransferList.removeAt( idx );
	}
	
}
