// Replacement for the maker's management library: one router's managed objects, parsed from the data file the router stand-in serves.
package com.dorlavan.im;

import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.attribute.impl.AlarmR1;
import com.dorlavan.im.attribute.impl.ExternalDiskLun;
import com.dorlavan.im.attribute.impl.SensorInfo;
import com.dorlavan.im.attribute.impl.SlotSensorInfo;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.PlainObject;
import com.dorlavan.im.objects.common.CurrentData;
import com.dorlavan.im.objects.router.CSPFConfig;
import com.dorlavan.im.objects.router.CSPFNeighbor;
import com.dorlavan.im.objects.router.CircuitPack;
import com.dorlavan.im.objects.router.EnvironmentInfo;
import com.dorlavan.im.objects.router.EquipmentHolder;
import com.dorlavan.im.objects.router.MateRouter;
import com.dorlavan.im.objects.router.MemoryConfig;
import com.dorlavan.im.objects.router.MemorySlotInfo;
import com.dorlavan.im.objects.router.MessageSpool;
import com.dorlavan.im.objects.router.MessageVPN;
import com.dorlavan.im.objects.router.MessageVPNBridge;
import com.dorlavan.im.objects.router.Queue;
import com.dorlavan.im.objects.router.Router;
import com.dorlavan.im.objects.router.ServiceConfig;
import com.dorlavan.im.objects.router.ServiceProfile;
import com.dorlavan.im.objects.router.TerminationPoint;
import com.dorlavan.im.objects.router.TopicEndpoint;
import com.dorlavan.im.request.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The objects of one router in file order (the router first), parsed from the router data format:
 * blocks of "dn: a / b", "class: Name" and "attributeName = value" lines, separated by blank lines.
 */
final class RouterData
{
	/** One managed object: its DN, class name, Java class and attributes. */
	static final class ManagedObject
	{
		final DistinguishedName mDN;
		final String mClassName;
		final Class<?> mJavaClass;
		final AttributeList mAttributes;

		ManagedObject(DistinguishedName dn, String className, Class<?> javaClass, AttributeList attributes)
		{
			mDN = dn;
			mClassName = className;
			mJavaClass = javaClass;
			mAttributes = attributes;
		}
	}

	/** Classes the code names, by simple name. */
	private static final Map<String, Class<?>> CLASSES = new HashMap<String, Class<?>>();
	/** Object classes in the data that no code names; they get the class PlainObject. */
	private static final Set<String> PLAIN_CLASS_NAMES = new HashSet<String>(Arrays.asList("MessageVPNStats",
			"MessageVPNBridgeStats", "CSPFNeighborStats", "CircuitPackSummaryInfo", "DistributedCache",
			"DistributedCacheCluster", "DistributedCacheInstance", "CacheInstanceRemoteInfo", "Slot"));

	static {
		for (Class<?> c : new Class<?>[] { Router.class, CSPFConfig.class, CSPFNeighbor.class, CircuitPack.class,
				EnvironmentInfo.class, EquipmentHolder.class, MateRouter.class, MemoryConfig.class, MemorySlotInfo.class,
				MessageSpool.class, MessageVPN.class, MessageVPNBridge.class, Queue.class, ServiceConfig.class,
				ServiceProfile.class, TerminationPoint.class, TopicEndpoint.class, CurrentData.class }) {
			CLASSES.put(c.getSimpleName(), c);
		}
	}

	private final List<ManagedObject> mObjects;
	private final Map<DistinguishedName, ManagedObject> mByDN;

	private RouterData(List<ManagedObject> objects, Map<DistinguishedName, ManagedObject> byDN)
	{
		mObjects = Collections.unmodifiableList(objects);
		mByDN = byDN;
	}

	/** All objects in file order, the router first. */
	List<ManagedObject> getObjects()
	{
		return mObjects;
	}

	/** The router's own object. */
	ManagedObject getRouter()
	{
		return mObjects.get(0);
	}

	/** The object with that DN, or null. */
	ManagedObject get(DistinguishedName dn)
	{
		return mByDN.get(dn);
	}

	/** The objects in the scope around base, in file order (the base must be one of the objects). */
	List<ManagedObject> select(DistinguishedName base, Scope scope)
	{
		List<ManagedObject> out = new ArrayList<ManagedObject>();
		for (ManagedObject mo : mObjects) {
			boolean in;
			if (scope == Scope.BASE_OBJECT) {
				in = mo.mDN.equals(base);
			} else if (scope == Scope.FIRST_LEVEL_ONLY) {
				in = base.equals(mo.mDN.getParent());
			} else {
				in = mo.mDN.isDescendantOf(base);
			}
			if (in) {
				out.add(mo);
			}
		}
		return out;
	}

	/** The objects of the named class in the subtree below base, in file order. */
	List<ManagedObject> selectClassBelow(DistinguishedName base, String className)
	{
		List<ManagedObject> out = new ArrayList<ManagedObject>();
		for (ManagedObject mo : select(base, Scope.WHOLE_SUBTREE)) {
			if (mo.mClassName.equals(className)) {
				out.add(mo);
			}
		}
		return out;
	}

	/**
	 * Parses router data text for the router with the given DN.
	 *
	 * @throws IMException naming the line, if the text does not follow the format
	 */
	static RouterData parse(DistinguishedName routerDN, String text, Object request) throws IMException
	{
		List<ManagedObject> objects = new ArrayList<ManagedObject>();
		Map<DistinguishedName, ManagedObject> byDN = new HashMap<DistinguishedName, ManagedObject>();
		List<Integer> blockLines = new ArrayList<Integer>();
		String[] lines = text.split("\r?\n", -1);
		DistinguishedName dn = null;
		String className = null;
		AttributeList attrs = null;
		int blockLine = 0;
		for (int i = 0; i <= lines.length; i++) {
			String line = (i < lines.length) ? lines[i].trim() : "";
			int lineNo = i + 1;
			try {
				if (line.startsWith("#")) {
					continue;
				}
				if (line.isEmpty()) {
					if (dn != null) {
						if (className == null) {
							throw new IllegalArgumentException("the block of '" + dn + "' has no 'class:' line");
						}
						ManagedObject mo = new ManagedObject(dn, className, classOf(className), attrs);
						if (byDN.put(dn, mo) != null) {
							throw new IllegalArgumentException("a second block for '" + dn + "'");
						}
						objects.add(mo);
						blockLines.add(blockLine);
						dn = null;
					}
					continue;
				}
				if (dn == null) {
					if (!line.startsWith("dn:")) {
						throw new IllegalArgumentException("a block must start with 'dn:', found '" + line + "'");
					}
					dn = pathToDN(routerDN, line.substring(3).trim());
					className = null;
					attrs = new AttributeList();
					blockLine = lineNo;
				} else if (className == null) {
					if (!line.startsWith("class:")) {
						throw new IllegalArgumentException("the line after 'dn:' must be 'class:', found '" + line + "'");
					}
					className = line.substring(6).trim();
					classOf(className);
				} else {
					int eq = line.indexOf('=');
					if (eq <= 0) {
						throw new IllegalArgumentException("expected 'attributeName = value', found '" + line + "'");
					}
					String name = line.substring(0, eq).trim();
					AttributeId id;
					try {
						id = AttributeId.valueOf(name);
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException("unknown attribute '" + name + "'");
					}
					if (attrs.get(id) != null) {
						throw new IllegalArgumentException("attribute '" + name + "' given twice");
					}
					attrs.add(id, toValue(id, line.substring(eq + 1).trim(), routerDN));
				}
			} catch (IllegalArgumentException e) {
				throw new IMException("Router " + routerDN + " data, line " + lineNo + ": " + e.getMessage(), request);
			}
		}
		if (objects.isEmpty() || !objects.get(0).mDN.equals(routerDN) || !objects.get(0).mClassName.equals("Router")) {
			throw new IMException("Router " + routerDN + " data: the first block must be the router ('dn:' with an empty path, "
					+ "'class: Router')", request);
		}
		for (int i = 1; i < objects.size(); i++) {
			DistinguishedName parent = objects.get(i).mDN.getParent();
			if (!byDN.containsKey(parent)) {
				throw new IMException("Router " + routerDN + " data, line " + blockLines.get(i) + ": '"
						+ objects.get(i).mDN + "' has no block for its parent '" + parent + "'", request);
			}
		}
		return new RouterData(objects, byDN);
	}

	private static Class<?> classOf(String className)
	{
		Class<?> c = CLASSES.get(className);
		if (c != null) {
			return c;
		}
		if (PLAIN_CLASS_NAMES.contains(className)) {
			return PlainObject.class;
		}
		throw new IllegalArgumentException("unknown class '" + className + "'");
	}

	/** A path of RDN values joined by " / ", relative to the router ("" is the router itself). */
	private static DistinguishedName pathToDN(DistinguishedName routerDN, String path)
	{
		DistinguishedName dn = routerDN;
		if (path.isEmpty()) {
			return dn;
		}
		for (String rdn : path.split(" / ", -1)) {
			rdn = rdn.trim();
			if (rdn.isEmpty()) {
				throw new IllegalArgumentException("empty RDN value in path '" + path + "'");
			}
			dn = new DistinguishedName(dn, rdn);
		}
		return dn;
	}

	/** Turns the text of a value into the type the attribute id gives it. */
	private static Object toValue(AttributeId id, String text, DistinguishedName routerDN)
	{
		if (text.equals("(null)")) {
			return NullAttributeValue.INSTANCE;
		}
		switch (id.getValueType()) {
			case INTEGER:
				try {
					return Integer.valueOf(text);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(id + " must be an integer, found '" + text + "'");
				}
			case BOOLEAN:
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
					return Boolean.valueOf(text);
				}
				throw new IllegalArgumentException(id + " must be true or false, found '" + text + "'");
			case DN:
				return pathToDN(routerDN, text);
			case ALARMS: {
				Set<Object> set = new LinkedHashSet<Object>();
				for (String item : items(text, " ; ")) {
					String[] f = fields(item, "\\s*\\|\\s*", 3);
					set.add(new AlarmR1(f[0], f[1], f[2]));
				}
				return set;
			}
			case SENSORS: {
				Set<Object> set = new LinkedHashSet<Object>();
				for (String item : items(text, " ; ")) {
					String[] f = fields(item, "\\s*\\|\\s*", 4);
					set.add(new SensorInfo(f[0], f[1], f[2], f[3]));
				}
				return set;
			}
			case SLOT_SENSORS: {
				Set<Object> set = new LinkedHashSet<Object>();
				for (String item : items(text, " ; ")) {
					String[] f = fields(item, "\\s*\\|\\s*", 3);
					List<SensorInfo> sensors = new ArrayList<SensorInfo>();
					for (String sensor : items(f[2], " , ")) {
						String[] s = fields(sensor, "\\s*:\\s*", 4);
						sensors.add(new SensorInfo(s[0], s[1], s[2], s[3]));
					}
					set.add(new SlotSensorInfo(f[0], f[1], sensors));
				}
				return set;
			}
			case DISK_LUNS: {
				Set<Object> set = new LinkedHashSet<Object>();
				for (String item : items(text, " ; ")) {
					String[] f = fields(item, "\\s*\\|\\s*", 2);
					set.add(new ExternalDiskLun(f[0], f[1]));
				}
				return set;
			}
			case STRING:
				return text;
			default:
				throw new IllegalArgumentException(id + " is not router data");
		}
	}

	/** The non-empty, trimmed items of a list separated by the given text. */
	private static List<String> items(String text, String separator)
	{
		List<String> out = new ArrayList<String>();
		for (String item : text.split(java.util.regex.Pattern.quote(separator), -1)) {
			item = item.trim();
			if (!item.isEmpty()) {
				out.add(item);
			}
		}
		return out;
	}

	/** Exactly n fields (missing ones are ""); the last field keeps any further separators. */
	private static String[] fields(String item, String separatorRegex, int n)
	{
		String[] parts = item.split(separatorRegex, n);
		String[] f = new String[n];
		for (int i = 0; i < n; i++) {
			f[i] = (i < parts.length) ? parts[i].trim() : "";
		}
		return f;
	}
}
