package com.mivirix.core;

import com.mivirix.util.DoubleLinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Not synchronized: every method must run on the game loop thread.
 */
public final class WindowStack
{	/* ------------------------------------------------------------------------------------------ */
	/* --- ATTRIBUTES ------------------------------------------------------------------------- */
	
	/* Stack instance */
	private static final DoubleLinkedList<Window> mStack = new DoubleLinkedList<Window>();
	
	/* Event instance */
	private static final Event mEvent = new Event();
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- METHODS ---------------------------------------------------------------------------- */
	
	/**
	 * Process events from the event queue. Every event will be instantiated as an event object
	 * passed to the processEvent method of the window situated at the top of the window stack.
	 * <p>
	 * If the stack is empty, all of the events will be retreived from the queue and ignored.
	 */
	public static void ProcessEvents()
	{	/* Get the top window */
		// Events go to the window that is on top when processing starts; a window a handler shows
		// or closes only takes effect on the next call.
		Window top = mStack.back();
		if ( top != null )
		{	/* Process all pending events */
			// Pops one at a time, taking the queue lock each time, so events pushed during
			// processing are handled in this same pass.
			while ( EventQueue.PopEvent( mEvent ) )
				top.processEvent( mEvent );
		}
		else
		{	/* Clear the event queue */
			// With no window, pending events are thrown away so they cannot pile up.
			EventQueue.Clear();
		}
		
	}
	
	/**
	 * Update the window situated on top of the window stack.
	 * 
	 * @param	deltaTimeMillis	Ellapsed time in millis since the last update
	 */
	public static void Update( int deltaTimeMillis )
	{	/* Get the top window */
		// An empty stack makes Update and Draw do nothing.
		Window top = mStack.back();
		
		/* No windows to update? */
		if ( top == null )
			return;
		
		/* Call update on the top window */
		top.update( deltaTimeMillis );		
	}
	
	/**
	 * Draw the window situated on top of the window stack.
	 * 
	 * @param	gl	GL context to draw with
	 */
	public static void Draw( GL10 gl )
	{	/* Get the top window */
		// Only the top window is drawn; windows below are neither drawn nor updated here.
		Window top = mStack.back();
		
		/* No windows to draw? */
		if ( top == null )
			return;
		
		/* Call draw on the top window */
		top.draw( gl );		
	}
	
	/**
	 * Shows the window passed as parammeter.
	 * 
	 * @param	win		Window to show
	 */
	public static void ShowWindow( Window win )
	{	if ( win == null )
			throw new IllegalArgumentException( "WindowStack: Invalid Window object" );
	
		// A window can be on the stack only once, since CloseWindow removes only the top.
		if ( mStack.contains( win ) )
			throw new IllegalStateException( "WindowStack: The window is already showing" );
				
		// The new window becomes the top and gets all later events.
		mStack.push_back( win );
	}
	
	/**
	 * Closes the top window of the window stack.
	 */
	public static void CloseWindow()
	{	if ( mStack.pop_back() == null )
		{	throw new IllegalStateException( "WindowStack: There is no open windows" );
		}
	}
	
	/**
	 * Returns the menu resource id of the top most window
	 */
	public static int GetMenu()
	{	Window top = mStack.back();
		// An empty stack reports MENU_NULL.
		return (top != null)? top.getMenu() : Window.MENU_NULL;
	}
	
}
