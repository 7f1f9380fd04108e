package com.dorlavan.solgeneos.solgeneosagent.monitor;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.solgeneos.solgeneosagent.NetprobeManagedEntityMapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 *         A view is a way of displaying collected data. You may define
 *         different views to view different sets of data in different formats
 */
public interface View {
	/**
	 * First segment of every view property key: "view.<alias>.<name>".
	 */
	public static final String VIEW_PREFIX = "view";

	public static final String VIEW_CLASS_NAME = "viewClassName";
	/**
	 * Short names; implementations expand them with getPropertyName before lookup.
	 */
	public static final String VIEW_NAME_PROPERTY_NAME = "viewName";
	public static final String VIEW_ACTIVE_PROPERTY_NAME = "active";

	public String getName();

	/**
	 * If this view is a managed entity it can be shown in the UI under that
	 * name otherwise it should show up under the group header.
	 * 
	 * @return
	 */
	public String getViewName();

	public void setViewName(String viewName) throws PropertyVetoException;

	/**
	 * The path to a sampler plugin that will be responsible for collecting
	 * monitor data.
	 * 
	 * @return
	 */
	public String getSampler();

	public void setSampler(String sampler) throws PropertyVetoException;

	/**
	 * If the managed entities should be displayed under a group managed entity
	 * that will hold them.
	 * 
	 * @return
	 */
	public String getGroupHeader();

	public void setGroupHeader(String groupHeader)
			throws PropertyVetoException;

	/**
	 * The mapping of all Netprobes with their respective managed entities.
	 * 
	 * @return
	 */
	public String getManagedEntities();

	public void setManagedEntities(String managedEntities)
			throws PropertyVetoException;

	/**
	 * Get the mapping of all Netprobes with their respective managed entities
	 * 
	 * @return
	 */
	public Set<NetprobeManagedEntityMapping> getNetprobeManagedEntityMappings();

	public void setNetprobeManagedEntityMappings(
			Set<NetprobeManagedEntityMapping> mappings)
			throws PropertyVetoException;

	public void addProperty(Property<?> prop);

	/**
	 * Takes the short name, not the prefixed id.
	 */
	public Property<?> getProperty(String name);

	/**
	 * Generate paths for property names stored in persistent sources.
	 * 
	 * @param name
	 * @return
	 */
	public String getPropertyName(String name);

	/**
	 * In BaseView this is the live backing map, keyed by the prefixed id.
	 */
	public Map<String, Property<?>> getPropertyMap();

	/**
	 * Is this considered an active view or should it be soft deleted
	 * 
	 * @return
	 */
	public boolean isActive();

	public void setActive(boolean active) throws PropertyVetoException;

	/**
	 * Is this a second chance reset or new view creation hints
	 * 
	 * @return
	 */
	public boolean isReset();

	/**
	 * A hint only; BaseView stores it and acts on it nowhere.
	 */
	public void setReset(boolean reset);

	/**
	 * Data structures of headline items
	 */
	public LinkedHashMap<String, Object> getHeadlines();

	public void setHeadlines(LinkedHashMap<String, Object> hdrs);

	/**
	 * Data structures of time based notebook items
	 */
	public Vector<Object> getTableContent();

	public void setTableContent(Vector<Object> table);
}
