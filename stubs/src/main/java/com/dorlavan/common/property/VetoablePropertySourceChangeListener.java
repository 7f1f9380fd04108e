// Replacement for the maker's property library: a listener that may refuse a change of a property's sources.
package com.dorlavan.common.property;

/** Called before any source of a property changes; throwing refuses the change. */
public interface VetoablePropertySourceChangeListener<T> {
	void vetoablePropertySourceChanged(PropertySourceChangeEvent<T> event) throws PropertyVetoException;
}
