// Replacement for the maker's property library: the change of one property source, as shown to veto listeners.
package com.dorlavan.common.property;

/** A pending change of a source's value (null new value = the source is being cleared). */
public class PropertySourceChangeEvent<T> {
	private final PropertySource<T> mSource;
	private final Property<?> mProperty;
	private final T mNewValue;

	public PropertySourceChangeEvent(PropertySource<T> source, Property<?> property, T newValue) {
		mSource = source;
		mProperty = property;
		mNewValue = newValue;
	}

	/** The source that is about to change. */
	public PropertySource<T> getSource() {
		return mSource;
	}

	/** The property that owns the source (whose listeners are asked). */
	public Property<?> getProperty() {
		return mProperty;
	}

	public T getNewValue() {
		return mNewValue;
	}
}
