// Replacement for the maker's property library: turns a raw value (usually text) into a property's type.
package com.dorlavan.common.property;

/** Converts a value to the target class of a property source. */
public interface PropertyConverter<T> {
	/** Converts value (not null) to the target class; a value already of that class is returned as is. */
	T convert(Object value) throws PropertyConversionException;

	Class<T> getTargetClass();
}
