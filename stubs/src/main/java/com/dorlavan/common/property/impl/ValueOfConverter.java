// Replacement for the maker's property library: converts text with the target class's static valueOf(String).
package com.dorlavan.common.property.impl;

import com.dorlavan.common.property.PropertyConversionException;
import com.dorlavan.common.property.PropertyConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Converts a value to a class through that class's static valueOf(String), e.g. Integer or an
 * enum. A value already of the class passes unchanged; other values are converted from their
 * trimmed text. Boolean accepts only "true" or "false" (any case), so a typo is an error.
 */
public class ValueOfConverter<T> implements PropertyConverter<T> {
	private final Class<T> mTargetClass;
	private final Method mValueOf;

	private ValueOfConverter(Class<T> targetClass, Method valueOf) {
		mTargetClass = targetClass;
		mValueOf = valueOf;
	}

	/** A converter to c; c must have a public static valueOf(String) returning a c. */
	public static <T> PropertyConverter<T> getConverter(Class<T> c) {
		if (c == null) {
			throw new IllegalArgumentException("No class to convert to");
		}
		try {
			Method valueOf = c.getMethod("valueOf", String.class);
			if (!Modifier.isStatic(valueOf.getModifiers()) || !c.isAssignableFrom(valueOf.getReturnType())) {
				throw new IllegalArgumentException(c.getName() + " has no static valueOf(String) returning it");
			}
			return new ValueOfConverter<T>(c, valueOf);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(c.getName() + " has no static valueOf(String)", e);
		}
	}

	public Class<T> getTargetClass() {
		return mTargetClass;
	}

	public T convert(Object value) throws PropertyConversionException {
		if (value == null || mTargetClass.isInstance(value)) {
			return mTargetClass.cast(value);
		}
		String text = value.toString().trim();
		if (mTargetClass == Boolean.class && !"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
			throw new PropertyConversionException(failure(text, "expected true or false"));
		}
		try {
			return mTargetClass.cast(mValueOf.invoke(null, text));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw new PropertyConversionException(failure(text, String.valueOf(cause)), cause);
		} catch (IllegalAccessException e) {
			throw new PropertyConversionException(failure(text, String.valueOf(e)), e);
		}
	}

	private String failure(String text, String reason) {
		return String.format("Cannot convert \"%s\" to %s: %s", text, mTargetClass.getSimpleName(), reason);
	}
}
