// Replacement for the maker's property library: thrown by a veto listener to refuse a source change.
package com.dorlavan.common.property;

/** A veto listener refused a change of a property source; the source keeps its old value. */
public class PropertyVetoException extends Exception {
	private static final long serialVersionUID = 1L;

	private final transient PropertySourceChangeEvent<?> mEvent;

	public PropertyVetoException(PropertySourceChangeEvent<?> event, String msg) {
		super(msg);
		mEvent = event;
	}

	/** The refused change. */
	public PropertySourceChangeEvent<?> getEvent() {
		return mEvent;
	}
}
