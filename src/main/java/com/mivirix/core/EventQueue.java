package com.mivirix.core;

import com.mivirix.util.PooledDoubleLinkedList;

/**
 * This static class manages a FIFO queue of Events which will be stored and processed
 * just before the next game loop iteration. This queue is needed to solve concurrent
 * access from the application event system to the GLSurfaceView threads.
 */
public final class EventQueue
{	/* ------------------------------------------------------------------------------------------ */
	/* --- ATTRIBUTES ------------------------------------------------------------------------- */
	
	/* FIFO queue */
	private static final EventList mQueue = new EventList( 100, 20 );
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- METHODS ---------------------------------------------------------------------------- */
	
	/**
	 * Push a event with no coordinates.
	 * 
	 * @param	evtType			Event type
	 * @param	timestamp		Timestamp
	 */
	public static synchronized void PushEvent( int evtType, int timestamp )
	{	Event evt = mQueue.push_back();
		// The short overload leaves x and y from the pooled element's last use, so readers must
		// ignore coordinates for these types.
		evt.type = evtType;
		evt.timestamp = timestamp;
	}
	
	/**
	 * Push a event with x and y coordinates.
	 * 
	 * @param	evtType			Event type
	 * @param	timestamp		Timestamp
	 * @param	x				X coordinate
	 * @param	y				Y coordinate
	 */
	public static synchronized void PushEvent( int evtType, int timestamp, float x, float y )
	{	Event evt = mQueue.push_back();
		// All four fields are written under the queue lock before PopEvent can read them.
		evt.type = evtType;
		evt.timestamp = timestamp;
		evt.x = x;
		evt.y = y;
	}
	
	/**
	 * Pop the next event from the queue.
	 * 
	 * @param	event	Object to store the event if there were one available
	 * @return	True if there was an event available, false otherwise
	 */
	public static synchronized boolean PopEvent( Event event )
	{	if ( event == null )
			throw new IllegalArgumentException( "EventQueue: Invalid event argument" );
		
		// A null result means the queue is empty.
		Event evt = mQueue.pop_front();
		if ( evt == null )
			return false;
		
		// Copies the values into the caller's object so the pooled element can be reused right
		// away without the caller keeping it.
		event.type = evt.type;
		event.timestamp = evt.timestamp;
		event.x = evt.x;
		event.y = evt.y;
		return true;
	}
	
	/**
	 * Clears the event queue. All of the pending events will be lost.
	 */
	public static synchronized void Clear()
	{	mQueue.clear();
	}
	
	/* ----- ELEMENT LIST CLASS ----- */
	
	/**
	 * {@link Event} instance factory methods definition.
	 */
	private static final class EventList
			extends PooledDoubleLinkedList<Event>
	{	public EventList()
		{	super( null );
		}
		
		/**
		 * Pool starts with 100 events and grows by 20 at a time.
		 */
		public EventList( int initialCapacity, int aditionalCapacity )
		{	super( initialCapacity, aditionalCapacity, null );
		}
		
		/**
		 * Pool factory; called only when no free pooled Event is left.
		 */
		@Override
		protected Event createElement( Object elementContext )
		{	return new Event();
		}

		/**
		 * Events hold no resources, so nothing needs destroying.
		 */
		@Override
		protected void destroyElement( Event evt, Object elementContext )
		{	
		}

		/**
		 * Not reset on reuse; push sets every field the popping side reads.
		 */
		@Override
		protected void clearElement( Event evt, Object elementContext )
		{	
		}
	}
}
