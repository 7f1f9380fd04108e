package com.dorlavan.solgeneos.solgeneosagent.util.state;

/**
 * 
 * Callback to notify of a state change once the state change has been
 * confirmed by the controllers. This callback should be done quickly. 
 * For long operations / bits that might be slow, look at StateChangeListener.
 * 
 */
public interface StateChangeCallback<S> extends StateServiceHandler<S>
{
   /**
    * Runs only after the controllers have approved the change; the context is the object passed
    * with the request.
    */
   public void onStateChangeConfirmed(S oldState, S newState, Object context);
}
