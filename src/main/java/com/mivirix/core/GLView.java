package com.mivirix.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mivirix.lib.IDeferredLoadable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that owns the game Loop thread: the game renderer draws only while the loop waits
 * in syncRender, so one game step runs per frame. It also turns input into core Events.
 */
public final class GLView
		extends GLSurfaceView
{	/* ------------------------------------------------------------------------------------------ */
	/* --- FIELDS ----------------------------------------------------------------------------- */
	
	private final Loop				mLoop;
	/**
	 * Set before super.setRenderer starts the GL thread; LoopRenderer forwards every callback to
	 * it.
	 */
	private Renderer				mGameRenderer;
	/**
	 * These flags are only read and written while holding this object's monitor.
	 */
	private boolean					mResumed;
	/**
	 * Set once the loop thread has been started; after that, restarts use resumeLoop instead of
	 * start.
	 */
	private boolean					mLoopStarted;
	/**
	 * True while the loop steps and the GL thread draws its steps; false makes both waits give up.
	 */
	private boolean					mLoopRunning;
	/**
	 * Set by the loop when a step is ready; cleared when its frame is drawn or when the loop
	 * restarts.
	 */
	private boolean					mFrameRequested;
	private boolean					mTransferRequested;
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- METHODS ---------------------------------------------------------------------------- */
	
	
	public GLView( Context context, Loop.GameIterator iterator )
	{	super( context );
		mLoop = new Loop( iterator, this );
		// Focus brings the D-pad keys to this view.
		setFocusable( true );
		setFocusableInTouchMode( true );
	}
	
	/**
	 * Wraps the game renderer so its frames are drawn in lock step with the loop.
	 */
	@Override
	public void setRenderer( Renderer renderer )
	{	mGameRenderer = renderer;
		// The GL thread calls the wrapper, not the game renderer, so every frame goes through the
		// loop handshake.
		super.setRenderer( new LoopRenderer() );
		// Frames are drawn only on request, and requestRender is called once per finished step.
		setRenderMode( RENDERMODE_WHEN_DIRTY );
	}
	
	/* Called from the loop thread when Core has queued transfers */
	public synchronized void requestTransfer()
	{	mTransferRequested = true;
	}
	
	/* Called from the loop thread once a game step is done */
	@Override
	public void requestRender()
	{	synchronized( this )
		{	mFrameRequested = true;
			// Wakes the GL thread that waits in onDrawFrame for this step.
			notifyAll();
		}
		super.requestRender();
	}
	
	/**
	 * Blocks the loop thread until the requested frame is drawn, or until the loop is halted.
	 */
	public synchronized void syncRender()
	{	try
		{	while ( mFrameRequested && mLoopRunning )
				wait();
		}
		catch ( InterruptedException e )
		{	/* NOP */
		}
	}
	
	@Override
	public void onResume()
	{	synchronized( this )
		{	mResumed = true;
		}
		// The first frame of the surface starts or resumes the loop.
		super.onResume();
	}
	
	@Override
	public void onPause()
	{	synchronized( this )
		{	mResumed = false;
		}
		haltLoop();
		// Only after the loop has stopped waiting for frames may the GL thread pause.
		super.onPause();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{	haltLoop();
		// haltLoop runs first so that a loop waiting in syncRender is released before it is
		// stopped.
		mLoop.stopLoop();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Draws in base units, as Device maps touches: the compositor scales the surface to the view.
	 */
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{	super.onSizeChanged( w, h, oldw, oldh );
		getHolder().setFixedSize( Math.round( Device.ScreenToBaseX( (float)w ) ),
				Math.round( Device.ScreenToBaseX( (float)h ) ) );
	}
	
	/**
	 * Called from onPause and again on detach; pauseLoop runs whenever the loop was ever started.
	 */
	private void haltLoop()
	{	boolean started;
		synchronized( this )
		{	mLoopRunning = false;
			// Read under the monitor because the GL thread sets it in onDrawFrame.
			started = mLoopStarted;
			// Releases a loop waiting in syncRender and a GL thread waiting for a request.
			notifyAll();
		}
		if ( started )
			mLoop.pauseLoop();
	}
	
	/* ----- INPUT ----- */
	
	@Override
	public boolean onTouchEvent( MotionEvent e )
	{	int type;
		// getAction keeps the pointer index bits, so a second pointer's down or up matches no
		// case.
		switch ( e.getAction() )
		{	case MotionEvent.ACTION_DOWN:	type = Event.EVT_TOUCH_DOWN; break;
			case MotionEvent.ACTION_MOVE:	type = Event.EVT_TOUCH_MOVE; break;
			case MotionEvent.ACTION_UP:		type = Event.EVT_TOUCH_UP; break;
			case MotionEvent.ACTION_CANCEL:	type = Event.EVT_TOUCH_CANCEL; break;
			// Only the primary pointer is followed.
			default:						return true;
		}
		// The event time is uptime in milliseconds narrowed to int; coordinates are mapped to base
		// units.
		EventQueue.PushEvent( type, (int)e.getEventTime(),
				Device.ScreenToBaseX( e.getX() ), Device.ScreenToBaseY( e.getY() ) );
		return true;
	}
	
	/**
	 * Every action returns true, which keeps the system from turning the motion into D-pad keys.
	 */
	@Override
	public boolean onTrackballEvent( MotionEvent e )
	{	switch ( e.getAction() )
		{	case MotionEvent.ACTION_MOVE:
				// Relative motion: one unit is about one D-pad step.
				EventQueue.PushEvent( Event.EVT_TRACKBALL_MOVE, (int)e.getEventTime(), e.getX(), e.getY() );
				break;
			case MotionEvent.ACTION_DOWN:
				EventQueue.PushEvent( Event.EVT_TRACKBALL_DOWN, (int)e.getEventTime() );
				break;
			case MotionEvent.ACTION_UP:
				EventQueue.PushEvent( Event.EVT_TRACKBALL_UP, (int)e.getEventTime() );
				break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent e )
	{	int type = dpadEvent( keyCode );
		if ( type == 0 )
			return super.onKeyDown( keyCode, e );
		// A held key does not repeat presses.
		if ( e.getRepeatCount() == 0 )
			EventQueue.PushEvent( type, (int)e.getEventTime() );
		// Repeats are consumed too, so they never reach the activity.
		return true;
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent e )
	{	int type = dpadEvent( keyCode );
		if ( type == 0 )
			return super.onKeyUp( keyCode, e );
		// Each release code follows its press code.
		EventQueue.PushEvent( type + 1, (int)e.getEventTime() );
		return true;
	}
	
	/* Press event of a D-pad key, 0 for other keys (BACK and MENU go on to the activity) */
	private static int dpadEvent( int keyCode )
	{	switch ( keyCode )
		{	case KeyEvent.KEYCODE_DPAD_UP:		return Event.EVT_DPAD_KEYUP_DOWN;
			case KeyEvent.KEYCODE_DPAD_DOWN:	return Event.EVT_DPAD_KEYDOWN_DOWN;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	return Event.EVT_DPAD_KEYRIGHT_DOWN;
			case KeyEvent.KEYCODE_DPAD_LEFT:	return Event.EVT_DPAD_KEYLEFT_DOWN;
			case KeyEvent.KEYCODE_DPAD_CENTER:	return Event.EVT_DPAD_KEYCENTER_DOWN;
			// 0 means no event, so no D-pad press code may be 0.
			default:							return 0;
		}
	}
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS DECLARATION ------------------------------------------------------------------ */
	
	/**
	 * Runs on the GL thread.
	 */
	private final class LoopRenderer
			implements Renderer
	{	@Override
		public void onSurfaceCreated( GL10 gl, EGLConfig config )
		{	mGameRenderer.onSurfaceCreated( gl, config );
		}
		
		@Override
		public void onSurfaceChanged( GL10 gl, int width, int height )
		{	mGameRenderer.onSurfaceChanged( gl, width, height );
		}
		
		/**
		 * Each frame either clears and starts or resumes the loop, or waits for the finished step
		 * and draws it; it never draws during a step.
		 */
		@Override
		public void onDrawFrame( GL10 gl )
		{	synchronized( GLView.this )
			{	if ( !mLoopRunning )
				{	/* No game step to draw: clear, then let the loop run */
					// The loop steps first, so it sees a resume before the game draws.
					gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
					// While paused, frames only clear and the loop stays halted.
					if ( mResumed )
					{	mLoopRunning = true;
						// A request left from before the halt is dropped, so the first drawn frame
						// is a new step.
						mFrameRequested = false;
						if ( mLoopStarted )
							mLoop.resumeLoop();
						else
						{	mLoopStarted = true;
							mLoop.start();
						}
					}
					return;
				}
				
				/* Wait for the loop to finish its step */
				try
				{	while ( mLoopRunning && !mFrameRequested )
						GLView.this.wait();
				}
				catch ( InterruptedException e )
				{	return;
				}
				// Woken by haltLoop: this step is not drawn.
				if ( !mLoopRunning )
					return;
				
				/* Upload what the step queued, then draw it */
				if ( mTransferRequested )
				{	mTransferRequested = false;
					// Core.class is held only for each pop; deferredTransfer runs without it.
					for ( ;; )
					{	IDeferredLoadable item;
						synchronized( Core.class )
						{	item = Core.mTransferList.pop_front();
						}
						if ( item == null )
							break;
						item.deferredTransfer( gl );
					}
				}
				// Uploads come first so the data of the step is on the GPU when it is drawn.
				mGameRenderer.onDrawFrame( gl );
				// Clearing the request and notifying releases the loop from syncRender for its
				// next step.
				mFrameRequested = false;
				GLView.this.notifyAll();
			}
		}
	}
}
