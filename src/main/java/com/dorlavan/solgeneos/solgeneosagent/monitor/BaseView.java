/*
 * Builds a view's settings as named Property objects and exposes them through typed getters and
 * setters. The constructor takes the owning monitor's config Properties and calls
 * initializeProperties, which creates the viewName, sampler, managedEntities, groupHeader and
 * active properties. Each id carries the "view.<alias>." prefix from getPropertyName. Setters
 * write into each property's "view programmatic" source, and getters return the property's current
 * value. Headline and table data are held apart, as references that callers fill and this class
 * can clear.
 */
package com.dorlavan.solgeneos.solgeneosagent.monitor;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.common.property.impl.MapPropertySource;
import com.dorlavan.common.property.impl.ValueOfConverter;
import com.dorlavan.solgeneos.solgeneosagent.NetprobeManagedEntityMapping;
import com.dorlavan.solgeneos.solgeneosagent.SolGeneosAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *         Base class for a View
 * 
 */
public class BaseView implements View {
	private String mName;
	/**
	 * Holds properties keyed by their ids. getProperty looks up the prefixed name, so a property
	 * added through addProperty is found by short name only if its id carries the "view.<alias>."
	 * prefix.
	 */
	private TreeMap<String, Property<?>> mProperties;
	/**
	 * The Properties object from the monitor's MonitorConfig, read by each "view properties file"
	 * source under the prefixed key.
	 */
	private Properties mConfigProps;
	/**
	 * Null until setHeadlines is called; the map keeps headline items in insertion order.
	 */
	private LinkedHashMap<String, Object> mHeadlines;
	private Vector<Object> mTableContent;
	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	private boolean mReset = false;

	private Log mLogger;

	public BaseView(String alias, Monitor monitor) {
		this(alias, monitor, false);
	}

	public BaseView(String alias, Monitor monitor, boolean reset) {
		this.mName = alias;
		this.mConfigProps = monitor.getConfig().getProperties();
		this.mProperties = new TreeMap<String, Property<?>>();

		this.mReset = reset; // add reset flag

		this.mLogger = LogFactory.getLog(this.getClass());

		// Must run after mName is set, because getPropertyName builds every property id from
		// getName().
		initializeProperties(monitor);
	}

	public String getName() {
		return this.mName;
	}

	public Property<?> getProperty(String name) {
		return this.mProperties.get(getPropertyName(name));
	}

	public void addProperty(Property<?> property) {
		this.mProperties.put(property.getId(), property);
	}

	public Map<String, Property<?>> getPropertyMap() {
		return this.mProperties;
	}

	public String getViewName() {
		// Unchecked cast. viewName is created with null as its value, so this can return null.
		Property<String> viewNameProp = (Property<String>) getProperty(VIEW_NAME_PROPERTY_NAME);
		return viewNameProp.getValue();
	}

	public void setViewName(String viewName) throws PropertyVetoException {
		Property<String> viewNameProp = (Property<String>) getProperty(VIEW_NAME_PROPERTY_NAME);

		// Writes only the "view programmatic" source, and a vetoed change surfaces as
		// PropertyVetoException.
		viewNameProp.getSource("view programmatic").setValue(viewName);
	}

	public String getSampler() {
		Property<String> property = (Property<String>) getProperty("sampler");
		return property.getValue();
	}

	public void setSampler(String sampler) throws PropertyVetoException {
		Property<String> propSample = (Property<String>) getProperty("sampler");
		propSample.getSource("view programmatic").setValue(sampler);
	}

	public String getGroupHeader() {
		Property<String> property = (Property<String>) getProperty("groupHeader");
		return property.getValue();
	}

	public void setGroupHeader(String groupHeader)
			throws PropertyVetoException {
		Property<String> propGroupHdr = (Property<String>) getProperty("groupHeader");
		propGroupHdr.getSource("view programmatic").setValue(groupHeader);
	}

	public String getManagedEntities() {
		Property<String> property = (Property<String>) getProperty("managedEntities");
		return property.getValue();
	}

	public void setManagedEntities(String managedEntities)
			throws PropertyVetoException {
		Property<String> propManagedEntity = (Property<String>) getProperty("managedEntities");
		propManagedEntity.getSource("view programmatic").setValue(
				managedEntities);
	}

	public Set<NetprobeManagedEntityMapping> getNetprobeManagedEntityMappings() {
		String managedEntities = (String) getProperty(
				"managedEntities").getValue();
		// A null or empty managedEntities value yields null rather than an empty set, so callers
		// must check for null.
		if (managedEntities == null || managedEntities.length() == 0) {
			return null;
		}

		try {
			Set<NetprobeManagedEntityMapping> mappings = NetprobeManagedEntityMapping
					.getNetprobeManagedEntityMappings(managedEntities);
			return mappings;
		} catch (Exception e) {
			// A parsing failure is logged when error logging is on, and it becomes a null result
			// instead of being thrown.
			if (mLogger.isErrorEnabled())
				mLogger.error(
						"Invalid value for managed entity to netprobe mapping - "
								+ e.getMessage(), e);
			return null;
		}
	}

	public void setNetprobeManagedEntityMappings(
			Set<NetprobeManagedEntityMapping> mappings)
			throws PropertyVetoException {
		// Stores the string form of the set, so getManagedEntities and
		// getNetprobeManagedEntityMappings both see the new value.
		String managedEntities = NetprobeManagedEntityMapping
				.getManagedEntities(mappings);
		Property<String> propManagedEntity = (Property<String>) getProperty("managedEntities");
		propManagedEntity.getSource("view programmatic").setValue(
				managedEntities);
	}

	public boolean isActive() {
		Property<Boolean> property = (Property<Boolean>) getProperty(VIEW_ACTIVE_PROPERTY_NAME);
		// The active property is created with Boolean.TRUE, so a view reads as active unless a
		// source sets it otherwise.
		return (property.getValue()).booleanValue();
	}

	public void setActive(boolean active) throws PropertyVetoException {
		Property<Boolean> propActive = (Property<Boolean>) getProperty(VIEW_ACTIVE_PROPERTY_NAME);
		propActive.getSource("view programmatic").setValue(active);

	}

	public LinkedHashMap<String, Object> getHeadlines() {
		return mHeadlines;
	}

	public void setHeadlines(LinkedHashMap<String, Object> hdrs) {
		// Stores the caller's map itself, not a copy, so clearHeadlines empties the caller's map
		// too.
		mHeadlines = hdrs;
	}

	public Vector<Object> getTableContent() {
		return mTableContent;
	}

	public void setTableContent(Vector<Object> table) {
		mTableContent = table;
	}

	public void clearHeadlines() {
		if (mHeadlines != null) {
			mHeadlines.clear();
		}
	}

	public void clearContentTable() {
		if (mTableContent != null) {
			mTableContent.clear();
		}
	}

	public boolean isReset() {
		return this.mReset;
	}

	public void setReset(boolean reset) {
		this.mReset = reset;
	}

	@SuppressWarnings("unchecked")
	private void initializeProperties(Monitor parent) {
		HashMap<String, Object> userDataMap;
		Property<?> property;
		boolean persistent = true;

		// One map instance is shared by all five properties and names "view jmx" under the
		// "writeableSource" key.
		userDataMap = new HashMap<String, Object>();
		userDataMap.put("writeableSource",
				"view jmx");

		// The view name property.
		property = new Property<String>(getPropertyName(VIEW_NAME_PROPERTY_NAME),
				null, persistent,
				new PropertySource<?>[] {
						new PropertySource<String>("view jmx", 30, false),
						new MapPropertySource<String>("view properties file",
								getPropertyName(VIEW_NAME_PROPERTY_NAME), mConfigProps,
								40),
						new PropertySource<String>("view programmatic", 50,
								false) });
		// Each property gets three sources: "view jmx" (30), the properties file read under the
		// prefixed key (40), and "view programmatic" (50), which is the one the setters write.
		property.setUserDataMap(userDataMap);
		// The four string properties get this veto listener, but the active property does not.
		property.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		addProperty(property);

		property = new Property<String>(getPropertyName("sampler"),
				"SolaceSampler", persistent, new PropertySource<?>[] {
						new PropertySource<String>("view jmx", 30, false),
						new MapPropertySource<String>(
								"view properties file",
								getPropertyName("sampler"),
								mConfigProps, 40),
						new PropertySource<String>("view programmatic",
								50, false) });
		property.setUserDataMap(userDataMap);
		property.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		// The monitor's property is looked up by the plain name "sampler", without the view
		// prefix, and is paired with this view's property.
		SolGeneosAgent
				.concatStringPropertySources(
						(Property<String>) parent.getProperty("sampler"),
						(Property<String>) property);
		addProperty(property);

		property = new Property<String>(getPropertyName("managedEntities"),
				null, persistent, new PropertySource<?>[] {
						new PropertySource<String>("view jmx", 30, false),
						new MapPropertySource<String>(
								"view properties file",
								getPropertyName("managedEntities"),
								mConfigProps, 40),
						new PropertySource<String>("view programmatic",
								50, false) });
		property.setUserDataMap(userDataMap);
		property.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		SolGeneosAgent
				.concatStringPropertySources(
						(Property<String>) parent
								.getProperty("managedEntities"),
						(Property<String>) property);
		addProperty(property);

		property = new Property<String>(getPropertyName("groupHeader"),
				"SolOS", persistent, new PropertySource<?>[] {
						new PropertySource<String>("view jmx", 30, false),
						new MapPropertySource<String>(
								"view properties file",
								getPropertyName("groupHeader"),
								mConfigProps, 40),
						new PropertySource<String>("view programmatic",
								50, false) });
		property.setUserDataMap(userDataMap);
		property.addVetoableListener(SolGeneosAgent.PeriodInNameVeto);
		SolGeneosAgent
				.concatStringPropertySources(
						(Property<String>) parent
								.getProperty("groupHeader"),
						(Property<String>) property);
		addProperty(property);

		// The file and programmatic sources get a Boolean ValueOfConverter, but the jmx source has
		// none.
		property = new Property<Boolean>(getPropertyName(VIEW_ACTIVE_PROPERTY_NAME),
				Boolean.TRUE, persistent, new PropertySource<?>[] {
						new PropertySource<Boolean>("view jmx", 30, false),
						new MapPropertySource<Boolean>(
								"view properties file",
								getPropertyName(VIEW_ACTIVE_PROPERTY_NAME),
								mConfigProps, 40, ValueOfConverter
										.getConverter(Boolean.class)),
						new PropertySource<Boolean>("view programmatic", 50,
								false, ValueOfConverter.getConverter(Boolean.class)) });
		property.setUserDataMap(userDataMap);
		addProperty(property);
	}

	public String getPropertyName(String name) {
		// Example: alias "queues" and name "sampler" give "view.queues.sampler", the key read from
		// the monitor's properties file.
		return VIEW_PREFIX + "." + getName() + "." + name;
	}
}
