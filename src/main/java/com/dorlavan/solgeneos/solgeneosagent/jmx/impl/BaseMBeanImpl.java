/*
 * Exposes a source object over the platform MBean server as a generic DynamicMBean. register
 * stores the source, then builds the MBeanInfo from what the source implements: a
 * PropertyCollection gives one attribute per property, and a StatsCollection adds a composite
 * stats attribute. It then registers under the package domain. getAttribute and setAttribute look
 * up properties by id in the source's property map and write through a chosen PropertySource;
 * stats are snapshotted into a CompositeData on each read. Subclasses supply operations by
 * overriding createOperInfo and invoke.
 */
package com.dorlavan.solgeneos.solgeneosagent.jmx.impl;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertyConversionException;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.PropertyVetoException;
import com.dorlavan.solgeneos.solgeneosagent.PropertyCollection;
import com.dorlavan.solgeneos.solgeneosagent.StatsCollection;
import com.dorlavan.solgeneos.solgeneosagent.jmx.AgentMBean;
import com.dorlavan.solgeneos.solgeneosagent.stats.Stat;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseMBeanImpl implements AgentMBean
{
    
    protected static final String STATS_ATTRIBUTE = "stats";
    protected static final String RESET_STATS_OPERATION = "resetStats";
    protected static final String DOMAIN = "com.dorlavan.solgeneos.solgeneosagent";
    /**
     * Pairs of a wrapper class name and its open SimpleType, scanned by getSimpleType to type
     * unformatted stat values.
     */
    protected static final Object[][] SIMPLETYPEMAP = new Object[][]
    { 
        {BigDecimal.class.getName(),SimpleType.BIGDECIMAL},
        {BigInteger.class.getName(),SimpleType.BIGINTEGER},
        {Boolean.class.getName(),SimpleType.BOOLEAN},
        {Byte.class.getName(),SimpleType.BYTE},
        {Character.class.getName(),SimpleType.CHARACTER},
        {Date.class.getName(),SimpleType.DATE},
        {Double.class.getName(),SimpleType.DOUBLE},
        {Float.class.getName(),SimpleType.FLOAT},
        {Integer.class.getName(),SimpleType.INTEGER},
        {Long.class.getName(),SimpleType.LONG},
        {ObjectName.class.getName(),SimpleType.OBJECTNAME},
        {Short.class.getName(),SimpleType.SHORT},
        {String.class.getName(),SimpleType.STRING},
    };


    /**
     * Null until createMBeanInfo runs inside register.
     */
    protected MBeanInfo mMBeanInfo = null;

    /**
     * The object being exposed; its interfaces decide which attributes exist, and subclasses cast
     * it in invoke.
     */
    protected Object mSource = null;
    protected Log mLogger;

    public BaseMBeanImpl()
    {
    }

    /**
     * Order matters here: createAttrInfo reads mSource, and the server reads getMBeanInfo while
     * registering, so both must be set before registerMBean. prefix forms the key part of the
     * ObjectName; for example, type=Monitor gives DOMAIN:type=Monitor. A malformed prefix makes
     * new ObjectName throw MalformedObjectNameException.
     */
    public void register(Object source, String prefix) throws Exception
    {
        // Supply the source
        mSource = source;
        
        // Initialize logger
        mLogger = LogFactory.getLog(this.getClass());

        // Construct MBeanInfo
        createMBeanInfo();

        // Register the mbean
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(DOMAIN + ":" + prefix));
    }

    /**
     * Resolves the special stats attribute from a fresh snapshot and any other name from the
     * property map. A name that matches neither, or a source lacking the needed interface, ends in
     * AttributeNotFoundException.
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        if (STATS_ATTRIBUTE.equals(attribute))
        {
            if (mSource instanceof StatsCollection)
            {
                StatsCollection c = (StatsCollection)mSource;
                
                // A TreeMap orders the snapshot by key, so composite items appear in key order on
                // every read.
                Map<String,Stat> stats = new TreeMap<String,Stat>();
                
                c.getStatSnapshot(stats);

                Object[] itemValues = new Object[stats.size()];
                String[] itemNames = new String[stats.size()];
                OpenType<?>[] itemTypes = new OpenType[stats.size()];
                int i = 0;
                Iterator<Stat> it = stats.values().iterator();
                while (it.hasNext())
                {
                    Stat stat = it.next();
                    
                    itemNames[i] = stat.getDef().getName();
                    // A stat with a formatter is exposed as its formatted String: a Long value
                    // passed through the formatter yields a String item typed SimpleType.STRING.
                    // Without a formatter, the raw value keeps its mapped SimpleType.
                    if (stat.getDef().getFormatter() == null)
                    {
                        itemValues[i] = stat.getValue();
                        itemTypes[i] = getSimpleType(stat.getDef().getType());
                    }
                    else
                    {
                        itemValues[i] = stat.getDef().getFormatter().format(stat.getValue());
                        itemTypes[i] = SimpleType.STRING;
                    }
                    i++;
                }
                
                try
                {
                    // The stat names serve as both item names and item descriptions, and the type
                    // is built on each call from the current snapshot.
                    CompositeType ctype = new CompositeType(STATS_ATTRIBUTE, STATS_ATTRIBUTE, itemNames, itemNames, itemTypes);
                    return new CompositeDataSupport(ctype, itemNames, itemValues);
                }
                catch (OpenDataException e)
                {
                    // A failed composite build is only logged; control then falls through to
                    // AttributeNotFoundException.
                    if (mLogger.isErrorEnabled())
                        mLogger.error("Error creating composite type", e);
                }
            }
        }
        else
        {
            if (mSource instanceof PropertyCollection)
            {
                PropertyCollection c = (PropertyCollection)mSource;
                
                Map<String, Property<?>> propMap = c.getPropertyMap();
                if (propMap != null)
                {
                    Property<?> prop = propMap.get(attribute);
                    if (prop != null)
                    {
                        Object value = prop.getValue();
                        // Enum values are returned by name, matching createAttrInfo, which
                        // declares enum-typed properties as String.
                        return value instanceof Enum ? ((Enum<?>)value).name() : value;
                    }
                }
                
            }
        }

        throw new AttributeNotFoundException("Could not find attribute " + attribute);
    }

    public AttributeList getAttributes(String[] attrs)
    {
        return null;
    }

    public void createMBeanInfo()
    {
        // Both arrays may be null: createAttrInfo's when the source has no properties or stats,
        // and createOperInfo's unless a subclass overrides it.
        mMBeanInfo = new MBeanInfo(this.getClass().getName(), this.getClass().getSimpleName(), createAttrInfo(), null, createOperInfo(), null);
    }

    public MBeanInfo getMBeanInfo()
    {
        return mMBeanInfo;
    }

    /**
     * No operations by default; subclasses override this together with createOperInfo.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        return null;
    }

    /**
     * Writes go to the source picked by getWritableSource. Conversion and veto failures become
     * InvalidAttributeValueException, while an unknown name or a property with no writable source
     * gives AttributeNotFoundException.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        if (mSource instanceof PropertyCollection)
        {
            PropertyCollection c = (PropertyCollection)mSource;
            
            Map<String, Property<?>> propMap = c.getPropertyMap();
            if (propMap != null)
            {
                Property<?> prop = propMap.get(attribute.getName());
                if (prop != null)
                {
                    PropertySource<?> source = getWritableSource(prop);
                    if (source != null)
                    {
                        try
                        {
                            ((PropertySource<Object>)source).setObjectValue(attribute.getValue());
                        }
                        catch (PropertyConversionException convertEx)
                        {
                            throw new InvalidAttributeValueException(convertEx.getMessage());
                        }
                        catch (PropertyVetoException vetoEx)
                        {
                            throw new InvalidAttributeValueException(vetoEx.getMessage());
                        }
                        return;
                    }
                }
            }
            
        }
        throw new AttributeNotFoundException("Could not find attribute " + attribute);
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        return null;
    }

    /**
     * Builds one attribute per property, plus a trailing stats attribute when the source is a
     * StatsCollection; for example, three properties and stats give four entries with stats last.
     * With neither, it returns null.
     */
    public MBeanAttributeInfo[] createAttrInfo()
    {
        int numProps = 0;
        boolean hasStats = false;
        Map<String, Property<?>> propMap = null;
        
        if (mSource instanceof PropertyCollection)
        {
            PropertyCollection c = (PropertyCollection)mSource;
            propMap = c.getPropertyMap();
            if (propMap != null)
                numProps = c.getPropertyMap().size();
        }
        if (mSource instanceof StatsCollection)
        {
            hasStats = true;
        }
        
        if ((numProps <= 0) && (!hasStats))
            return null;

        int total = numProps;
        if (hasStats)
            total++;
        
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[total];
        
        int index = 0;
        if (numProps > 0)
        {
            Iterator<Property<?>> it = propMap.values().iterator();
            while (it.hasNext())
            {
                Property<?> prop = it.next();
                // Hidden properties are still listed but marked unreadable.
                boolean isReadable = !isHidden(prop);
                boolean isWritable = isWritable(prop);
                
                String classname = prop.getParameterizedClass().getName();
                // Enum properties are declared as String because getAttribute returns their names.
                if (Enum.class.isAssignableFrom(prop.getParameterizedClass()))
                    classname = String.class.getName();
                
                attrs[index] = new MBeanAttributeInfo(prop.getId(), classname, prop.getId(), isReadable, isWritable, false);
                index++;
            }
        }
        
        if (hasStats)
        {
            attrs[index] = new MBeanAttributeInfo(STATS_ATTRIBUTE, CompositeDataSupport.class.getName(), STATS_ATTRIBUTE, true, false, false);
        }
        return attrs;
    }
    
    public MBeanOperationInfo[] createOperInfo()
    {
        return null;
    }

    /**
     * Matches by exact class name, so a wrapper such as Integer maps to SimpleType.INTEGER. A
     * primitive class such as int, whose name is int, finds no entry and yields null.
     */
    public SimpleType<?> getSimpleType(Class<?> type)
    {
        String typename = type.getName();
        
        for (int i = 0; i < SIMPLETYPEMAP.length; i++)
        {
            if (SIMPLETYPEMAP[i][0].equals(typename))
                return (SimpleType<?>)SIMPLETYPEMAP[i][1];
        }
        return null;
    }

    /**
     * A String writeableSource entry in the user data marks the property writable outright;
     * otherwise it is writable when any of the four jmx sources exists.
     */
    private boolean isWritable(Property<?> prop)
    {
        if (prop.getUserDataMap() != null)
        {
            HashMap<String, Object> userData = prop.getUserDataMap();
            Object writeableSourceObj = userData.get("writeableSource");
            if (writeableSourceObj != null && (writeableSourceObj instanceof String))
                return true;
        }
        
        // do not need to do a full test, just test to see if the single sources are supplied
        return ((prop.getSource("agent jmx") != null) ||
                (prop.getSource("service jmx") != null) ||
                (prop.getSource("monitor jmx") != null) ||
                (prop.getSource("view jmx") != null));
    }

    /**
     * A String writeableSource entry names the source to use directly. Otherwise the first present
     * source wins, in the order view, monitor, service, agent jmx, and null means the property
     * cannot be written.
     */
    private PropertySource<?> getWritableSource(Property<?> prop)
    {
        if (prop.getUserDataMap() != null)
        {
            HashMap<String, Object> userData = prop.getUserDataMap();
            Object writeableSourceObj = userData.get("writeableSource");
            if (writeableSourceObj != null && (writeableSourceObj instanceof String))
                return prop.getSource((String)writeableSourceObj);
        }

        PropertySource<?> source = prop.getSource("view jmx");
        if (source == null)
        {
            source = prop.getSource("monitor jmx");
            if (source == null)
            {
                source = prop.getSource("service jmx");
                if (source == null)
                {
                    source = prop.getSource("agent jmx");
                }
            }
        }
        return source;
    }

    /**
     * Only a Boolean under the hidden key counts; any other value, or no user data, leaves the
     * property visible.
     */
    private boolean isHidden(Property<?> prop)
    {
        if (prop.getUserDataMap() != null)
        {
            HashMap<String, Object> userData = prop.getUserDataMap();
            Object isHiddenObj = userData.get("hidden");
            if (isHiddenObj != null && (isHiddenObj instanceof Boolean))
                return ((Boolean)isHiddenObj).booleanValue();
        }
        return false;
    }

}
