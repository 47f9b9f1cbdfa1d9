package com.mivirix.core;

public final class Loop
		extends Thread
{	/* ------------------------------------------------------------------------------------------ */
	/* --- FIELDS ----------------------------------------------------------------------------- */
	
    private GameIterator			mGameIterator;
    /**
     * May be null; then iterations run without rendering or transfer checks.
     */
    private GLView					mGLView;
	/**
	 * These three flags are only read and written while holding this object's monitor.
	 */
	private boolean					mRequestStop;
	/**
	 * Set only by the loop thread, once it has seen a pause request.
	 */
	private boolean					mPaused;
	/**
	 * Set by pauseLoop, cleared by the loop thread when it takes the pause.
	 */
	private boolean					mRequestPause;

	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS DECLARATION ------------------------------------------------------------------ */
	
	public interface GameIterator
	{	/** 
		 * Called once per loop iteration from the Loop thread.
		 */
		public void onGameIteration();
	}
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- METHODS ---------------------------------------------------------------------------- */
	
	
	public Loop( GameIterator iterator, GLView view )
	{	setName( "LoopThread" );
		// The view is optional; the iterator is not.
		if ( iterator == null )
			throw new IllegalArgumentException( "No GameIterator provided" );
		mGameIterator	= iterator;
		mGLView			= view;
		mRequestStop	= false;
		mPaused			= false;
		mRequestPause	= false;
	}

	/**
	 * Pause the loop thread
	 */
	public void pauseLoop()
	{	synchronized( this )
		{	/* Check that we're not stopping or already paused */
			// A second pause, or a pause during a stop, returns at once and does not block.
			if ( mRequestStop || mPaused )
				return;
				
			// If interrupted, the method returns before the pause is confirmed and drops the
			// interrupt status.
			try
			{	/* Wait for pause completion */
				// Blocks the caller until the loop thread clears the flag at the start of its next
				// iteration, so the game step in progress ends first.
				mRequestPause = true;
				notify();
				while ( mRequestPause )
					wait();
			}
			catch ( InterruptedException e )
			{	/* NOP */
			}
		}
	}
	
	/**
	 * Resume a paused loop thread
	 */
	public void resumeLoop()
	{	synchronized( this )
		{	/* Check that we're paused */
			// Resuming a loop that is not paused does nothing.
			if ( !mPaused )
				return;
			
			mPaused = false;
			notify();
		}
	}
	
	/**
	 * Requests the Loop thread termination and waits for it to finish.
	 */
	public void stopLoop()
	{	synchronized( this )
		{	mRequestStop = true;
        	// Wakes a paused loop so it can see the stop request.
        	notify();
        }
        try
        {	join();
        }
        catch ( InterruptedException ex )
        {	/* Restore the interrupt status */
        	// join may then return before the thread ends.
        	Thread.currentThread().interrupt();
        }
	}
	
	/**
	 * Each iteration handles a pause or stop first, then runs one game step and waits for that
	 * frame to render.
	 */
	@Override
	public void run()
	{	for ( ;; )
        {	/* Main loop */
			synchronized( this )
			{	try
				{	/* Wait for an event */
					// Only a paused loop waits; a running loop goes straight to the game step.
					while ( !mRequestStop && !mRequestPause && mPaused )
                		wait();
                	
                	/* Check pause request */
                	if ( mRequestPause )
                	{	mRequestPause = false;
                		// Tells the waiting pauseLoop that the pause is now in effect.
                		mPaused = true;
                		notify();
                		// Goes back to the wait at the top, so no game step runs while paused.
                		continue;
                	}
                	
                	/* Check stop request */
                	if ( mRequestStop )
                	{	// The flag stays set, so a pause asked after the thread has ended returns at
                		// once.
                		// Wakes any caller waiting on the monitor; stopLoop itself waits through
                		// join.
                		notify();
                		return;
                	}
            	}
            	catch( InterruptedException ex )
            	{	/* Terminate the thread */
            		// An interrupt ends the thread without clearing the flags.
            		return;
            	}
            }
            
            /* "Do-the-stuff" call */
			mGameIterator.onGameIteration();
			
			/* Instruct the GL surface to render */
            if ( mGLView != null )
            {	/* Check for transferable data */
				// Takes the same lock as Core's synchronized methods so the size check does not
				// race with request or cancel.
				synchronized( Core.class )
    			{	if ( Core.mTransferList.size() > 0 )
    					mGLView.requestTransfer();
    			}
    			
    			/* Request the GL surface to render */
				mGLView.requestRender();
				// Blocks this thread until the render is done, so one game step runs per frame.
				mGLView.syncRender();
            }
				
		}
	}
}
