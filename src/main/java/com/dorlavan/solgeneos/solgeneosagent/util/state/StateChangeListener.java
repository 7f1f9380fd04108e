package com.dorlavan.solgeneos.solgeneosagent.util.state;

/**
 * Listener to be notified of state changes.
 * This is a last step call and should be a drop-and-forget style notification. 
 * If you need to stop the state change you should use StateChangeController.
 * 
 */
public interface StateChangeListener<S> extends StateServiceHandler<S> {
   /**
    * Cannot veto the change; by the time this is called the state has already changed.
    */
   public void onStateChange(S oldState, S newState, Object context);
}
