// Replacement for the maker's property library: thrown when a value cannot be turned into a property's type.
package com.dorlavan.common.property;

/** A value could not be converted to the type of a property source. */
public class PropertyConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyConversionException(String msg) {
		super(msg);
	}

	public PropertyConversionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
