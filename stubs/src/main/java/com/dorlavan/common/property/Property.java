// Replacement for the maker's property library: a named setting whose value comes from prioritised sources.
package com.dorlavan.common.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A setting with a default and a list of sources. The value is that of the set source with the
 * lowest priority number (ties: the earlier source, own sources before added ones), else the
 * default. It is computed on every call, so it is always current.
 */
public class Property<T> {
	private final String mId;
	private final T mDefault;
	private final List<PropertySource<T>> mOwnSources;
	private final List<PropertySource<T>> mAddedSources = new CopyOnWriteArrayList<PropertySource<T>>();
	private final List<VetoablePropertySourceChangeListener<?>> mVetoListeners =
		new CopyOnWriteArrayList<VetoablePropertySourceChangeListener<?>>();
	private volatile HashMap<String, Object> mUserDataMap;

	/**
	 * @param persistent kept for the callers' signature; it changes nothing here
	 * @param sources    this property's own sources; each must not belong to another property yet
	 */
	@SuppressWarnings("unchecked")
	public Property(String id, T defaultValue, boolean persistent, PropertySource<?>... sources) {
		if (id == null) {
			throw new IllegalArgumentException("A property needs an id");
		}
		mId = id;
		mDefault = defaultValue;
		List<PropertySource<T>> own = new ArrayList<PropertySource<T>>();
		if (sources != null) {
			for (PropertySource<?> source : sources) {
				if (source == null) {
					throw new IllegalArgumentException("Property \"" + id + "\" has a null source");
				}
				source.setOwner(this);
				own.add((PropertySource<T>) source);
			}
		}
		mOwnSources = Collections.unmodifiableList(own);
	}

	public String getId() {
		return mId;
	}

	public T getValue() {
		T best = null;
		int bestPriority = 0;
		for (PropertySource<T> source : getSources()) {
			// One read per source, so a source cleared meanwhile is simply skipped.
			T value = source.getValue();
			if (value != null && (best == null || source.getPriority() < bestPriority)) {
				best = value;
				bestPriority = source.getPriority();
			}
		}
		return (best != null) ? best : mDefault;
	}

	/** True if any source holds a value, false when only the default applies. */
	public boolean isSet() {
		return getWinningSource() != null;
	}

	/**
	 * Initializes every own source (a map source reads its key). All sources are tried; the first
	 * failure is thrown at the end.
	 */
	public void initialize() throws Exception {
		Exception first = null;
		for (PropertySource<T> source : mOwnSources) {
			try {
				source.initialize();
			} catch (Exception e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	public void setUserDataMap(HashMap<String, Object> userDataMap) {
		mUserDataMap = userDataMap;
	}

	/** The map given to setUserDataMap (the same instance), or null. */
	public HashMap<String, Object> getUserDataMap() {
		return mUserDataMap;
	}

	/** The first source with this name, own sources first, or null. */
	public PropertySource<T> getSource(String name) {
		for (PropertySource<T> source : getSources()) {
			if (source.getName().equals(name)) {
				return source;
			}
		}
		return null;
	}

	/** A copy of the sources: own ones, then added ones. */
	public List<PropertySource<T>> getSources() {
		List<PropertySource<T>> all = new ArrayList<PropertySource<T>>(mOwnSources);
		all.addAll(mAddedSources);
		return all;
	}

	/**
	 * Lets a source take part in this property's value too. A source of another property is
	 * shared, not copied, and keeps that owner (its vetoes and its initialization); a source
	 * without an owner is adopted. Adding a source twice changes nothing.
	 */
	public synchronized void addSource(PropertySource<T> source) {
		if (source == null) {
			throw new IllegalArgumentException("Property \"" + mId + "\": cannot add a null source");
		}
		for (PropertySource<T> known : getSources()) {
			if (known == source) {
				return;
			}
		}
		if (source.getOwner() == null) {
			source.setOwner(this);
		}
		mAddedSources.add(source);
	}

	/** The type of the value: the default's class, else the first converter's class, else String. */
	public Class<?> getParameterizedClass() {
		if (mDefault != null) {
			return mDefault.getClass();
		}
		for (PropertySource<T> source : getSources()) {
			if (source.getConverter() != null) {
				return source.getConverter().getTargetClass();
			}
		}
		return String.class;
	}

	/** Adds a listener that is asked before any change of this property's own sources. */
	public void addVetoableListener(VetoablePropertySourceChangeListener<?> listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Property \"" + mId + "\": cannot add a null listener");
		}
		mVetoListeners.add(listener);
	}

	/** Asks every veto listener; the first refusal is thrown. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void fireVetoableChange(PropertySourceChangeEvent<?> event) throws PropertyVetoException {
		for (VetoablePropertySourceChangeListener listener : mVetoListeners) {
			listener.vetoablePropertySourceChanged(event);
		}
	}

	/** For logs: id, value and where it comes from; values of secret sources are masked. */
	@Override
	public String toString() {
		PropertySource<T> winner = getWinningSource();
		if (winner == null) {
			return mId + "=" + mDefault + " (default)";
		}
		Object value = winner.isSecret() ? "****" : winner.getValue();
		return mId + "=" + value + " (" + winner.getName() + ")";
	}

	private PropertySource<T> getWinningSource() {
		PropertySource<T> winner = null;
		for (PropertySource<T> source : getSources()) {
			if (source.isSet() && (winner == null || source.getPriority() < winner.getPriority())) {
				winner = source;
			}
		}
		return winner;
	}
}
