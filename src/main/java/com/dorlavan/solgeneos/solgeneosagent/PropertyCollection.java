package com.dorlavan.solgeneos.solgeneosagent;

import com.dorlavan.common.property.Property;

import java.util.Map;

/**
 * An object whose configuration is a map of properties keyed by property id (monitors, services).
 */
public interface PropertyCollection
{
    /**
     * Keys are property ids, and each value is the property with that id.
     */
    Map<String, Property<?>> getPropertyMap();
}
