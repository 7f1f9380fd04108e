// Replacement for the maker's property library: a property source that reads one key of a Properties map.
package com.dorlavan.common.property.impl;

import com.dorlavan.common.property.PropertyConversionException;
import com.dorlavan.common.property.PropertyConverter;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertyVetoException;

import java.util.Properties;

/**
 * A source filled from a Properties map (a settings file) when its property is initialized: the
 * key's text is converted (converter, else kept as a String) and set through the property's
 * vetoes. An absent key leaves the source unset. It can also be set later like any source.
 */
public class MapPropertySource<T> extends PropertySource<T> {
	private final String mKey;
	private final Properties mMap;

	public MapPropertySource(String name, String key, Properties map, int priority) {
		this(name, key, map, priority, false, null);
	}

	public MapPropertySource(String name, String key, Properties map, int priority, PropertyConverter<T> converter) {
		this(name, key, map, priority, false, converter);
	}

	/** @param secret true if the value must not appear in logs or error messages */
	public MapPropertySource(String name, String key, Properties map, int priority, boolean secret) {
		this(name, key, map, priority, secret, null);
	}

	public MapPropertySource(String name, String key, Properties map, int priority, boolean secret,
			PropertyConverter<T> converter) {
		super(name, priority, secret, converter);
		mKey = key;
		mMap = map;
	}

	@Override
	protected void initialize() throws Exception {
		String text = (mMap == null || mKey == null) ? null : mMap.getProperty(mKey);
		if (text == null) {
			return;
		}
		try {
			setObjectValue(text);
		} catch (PropertyConversionException e) {
			// The converter's message quotes the text, so a secret value gets a plain reason.
			String reason = isSecret() ? "cannot be converted" : e.getMessage();
			throw new PropertyConversionException(failure(text, reason), isSecret() ? null : e);
		} catch (PropertyVetoException e) {
			throw new PropertyVetoException(e.getEvent(), failure(text, e.getMessage()));
		}
	}

	private String failure(String text, String reason) {
		String shown = isSecret() ? "****" : "\"" + text + "\"";
		String id = (getOwner() == null) ? "?" : getOwner().getId();
		return String.format("Property \"%s\": value %s of key \"%s\" in %s refused - %s",
			id, shown, mKey, getName(), reason);
	}
}
