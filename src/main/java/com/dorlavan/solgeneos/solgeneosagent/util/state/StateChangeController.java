package com.dorlavan.solgeneos.solgeneosagent.util.state;

/**
 * Whenever a state change is wanted, the appropriate controllers (ie handlers
 * for the states / sub-states involved) are asked to verify the change through
 * this interface. A controller can veto the change, in which case the state is
 * left as it was.
 */
public interface StateChangeController<S> extends StateServiceHandler<S> {
   /**
    * A smaller number means higher priority, so 1 ranks above 100.
    */
   public final static int HIGHEST_PRIORITY = 1;
   public final static int LOWEST_PRIORITY = 100;

   /**
    * Called before a state change. If you return a non-null value, it will be used
    * as the cause for a failure of the state change; return null to allow the change.
    * Throwing an exception also vetoes the change.
    */
   public String onStateChangeRequested(S oldState, S newState, Object context)
      throws Exception;
   
   /**
    * Lowest priority is 100 and highest priority is 1
    */
   public int getPriority();
}
