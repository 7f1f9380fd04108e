package com.dorlavan.solgeneos.solgeneosagent.util.state;

/**
 * Marker base interface for StateService handler implementations.
 * Not intended to be used directly.
 */
public interface StateServiceHandler<S> {
}
