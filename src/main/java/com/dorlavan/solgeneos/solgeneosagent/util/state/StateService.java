package com.dorlavan.solgeneos.solgeneosagent.util.state;

import com.dorlavan.solgeneos.solgeneosagent.util.logging.LoggingContext;

/**
 * Holds the current state of an object and changes it under one lock, asking the handler first
 * when it is a StateChangeController, then telling it when it is a StateChangeCallback and last
 * when it is a StateChangeListener.
 */
public class StateService<S>
{
	/**
	 * Guards both reads and changes. Handlers run while it is held, so a handler must not wait on
	 * a thread that needs this lock.
	 */
	private final Object mStateChangeLock = new Object();
	private final StateServiceHandler<S> mHandler;
	private S mState;
	private LoggingContext mLoggingContext = null;

	public StateService(S initialState, StateServiceHandler<S> handler)
	{
		mState = initialState;
		mHandler = handler;
	}

	public void setLoggingContext(LoggingContext loggingContext)
	{
		mLoggingContext = loggingContext;
	}

	/**
	 * Lets callers hold the lock around several steps, so no state change runs in between.
	 */
	public Object getStateChangeLock()
	{
		return mStateChangeLock;
	}

	public S getState()
	{
		synchronized (mStateChangeLock)
		{
			return mState;
		}
	}

	/**
	 * Changes the state unless the controller vetoes it, and returns whether it changed. Errors of
	 * the handler are logged, not thrown.
	 */
	@SuppressWarnings("unchecked")
	public boolean changeStateNoThrow(S newState)
	{
		synchronized (mStateChangeLock)
		{
			S oldState = mState;
			if (mHandler instanceof StateChangeController)
			{
				String veto;
				try
				{
					// The controller returns null to allow the change. Any other value is the veto
					// reason.
					veto = ((StateChangeController<S>) mHandler).onStateChangeRequested(oldState, newState, null);
				}
				catch (Exception e)
				{
					// A throwing controller counts as a veto. Its message, or its class name when
					// the message is null, becomes the reason.
					veto = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				}
				if (veto != null)
				{
					if (mLoggingContext != null && mLoggingContext.getLog().isWarnEnabled())
						mLoggingContext.getLog().warn(mLoggingContext.formatLog(
								"State change from " + oldState + " to " + newState + " vetoed - " + veto));
					return false;
				}
			}

			// The state is set before the handler is told. A failing callback or listener does not
			// undo the change, and true is still returned.
			mState = newState;
			if (mLoggingContext != null && mLoggingContext.getLog().isDebugEnabled())
				mLoggingContext.getLog().debug(mLoggingContext.formatLog("State change from " + oldState + " to " + newState));

			try
			{
				// The callback runs before the listener. If the callback throws, the listener is
				// not called.
				if (mHandler instanceof StateChangeCallback)
					((StateChangeCallback<S>) mHandler).onStateChangeConfirmed(oldState, newState, null);
				if (mHandler instanceof StateChangeListener)
					((StateChangeListener<S>) mHandler).onStateChange(oldState, newState, null);
			}
			catch (Throwable t)
			{
				if (mLoggingContext != null && mLoggingContext.getLog().isErrorEnabled())
					mLoggingContext.getLog().error(mLoggingContext.formatLog("Error notifying state change to " + newState), t);
			}
			return true;
		}
	}
}
