// Replacement for the maker's property library: one named, prioritised place a property's value can come from.
package com.dorlavan.common.property;

/**
 * One source of a property's value, e.g. "monitor jmx" or "monitor properties file". A source is set
 * while it holds a non-null value; setting null clears it. Among the set sources of a property the
 * lowest priority number wins. Every change first passes the veto listeners of the owning property.
 */
public class PropertySource<T> {
	private final String mName;
	private final int mPriority;
	private final boolean mSecret;
	private final PropertyConverter<T> mConverter;
	private volatile T mValue;
	private volatile Property<?> mOwner;

	/**
	 * @param secret true if the value must not appear in logs (Property.toString() masks it)
	 */
	public PropertySource(String name, int priority, boolean secret) {
		this(name, priority, secret, null);
	}

	/**
	 * @param converter used by setObjectValue for values not already of the converter's class; may be null
	 */
	public PropertySource(String name, int priority, boolean secret, PropertyConverter<T> converter) {
		if (name == null) {
			throw new IllegalArgumentException("A property source needs a name");
		}
		mName = name;
		mPriority = priority;
		mSecret = secret;
		mConverter = converter;
	}

	public String getName() {
		return mName;
	}

	public int getPriority() {
		return mPriority;
	}

	public T getValue() {
		return mValue;
	}

	public boolean isSet() {
		return mValue != null;
	}

	/** Sets (or, with null, clears) the value after the owning property's veto listeners accept it. */
	public synchronized void setValue(T value) throws PropertyVetoException {
		Property<?> owner = mOwner;
		if (owner != null) {
			owner.fireVetoableChange(new PropertySourceChangeEvent<T>(this, owner, value));
		}
		mValue = value;
	}

	/**
	 * Sets a value of any type: converted through the converter when there is one and the value is
	 * not already of its class, otherwise it must already be of the property's type.
	 */
	@SuppressWarnings("unchecked")
	public void setObjectValue(Object value) throws PropertyConversionException, PropertyVetoException {
		T typed;
		if (value == null) {
			typed = null;
		} else if (mConverter != null && !mConverter.getTargetClass().isInstance(value)) {
			typed = mConverter.convert(value);
		} else {
			Class<?> expected = (mConverter != null) ? mConverter.getTargetClass()
				: (mOwner != null ? mOwner.getParameterizedClass() : Object.class);
			if (!expected.isInstance(value)) {
				throw new PropertyConversionException(String.format("Source \"%s\"%s expects a %s, not a %s",
					mName, ownerText(), expected.getSimpleName(), value.getClass().getSimpleName()));
			}
			typed = (T) value;
		}
		setValue(typed);
	}

	/** Called by Property.initialize(); this plain source has nothing to read. */
	protected void initialize() throws Exception {
	}

	protected PropertyConverter<T> getConverter() {
		return mConverter;
	}

	protected boolean isSecret() {
		return mSecret;
	}

	/** The property this source belongs to, or null before one is constructed with it. */
	protected Property<?> getOwner() {
		return mOwner;
	}

	/** " of property \"id\"" for messages, or "" without an owner. */
	protected String ownerText() {
		Property<?> owner = mOwner;
		return (owner == null) ? "" : " of property \"" + owner.getId() + "\"";
	}

	/** Called by the Property constructor; a source belongs to one property only. */
	synchronized void setOwner(Property<?> owner) {
		if (mOwner != null && mOwner != owner) {
			throw new IllegalStateException("Source \"" + mName + "\" already belongs to property \""
				+ mOwner.getId() + "\"");
		}
		mOwner = owner;
	}
}
