// Replacement for the maker's management library: the manager that answers get requests and actions about routers, reading each router's objects from the router stand-in over HTTP.
package com.dorlavan.im;

import com.dorlavan.common.util.expression.AndOperator;
import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.RouterData.ManagedObject;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeFilter;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.PagingFilter;
import com.dorlavan.im.attribute.VpnBridgePagingFilter;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.nb.NameBinding;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.objects.PlainObject;
import com.dorlavan.im.objects.router.MessageVPNBridge;
import com.dorlavan.im.objects.router.Queue;
import com.dorlavan.im.objects.router.Router;
import com.dorlavan.im.objects.router.TopicEndpoint;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The management library's entry point. It keeps a root DN and, under it, the routers made by the
 * createRouter action (address, port and credentials each). Every request or action about a router
 * fetches the router's data file from the router stand-in at http://address:port/ with HTTP Basic
 * credentials and answers from it; the root-level list of routers needs no network.
 */
public class IMManager
{
	/** The one instance; usable without any setup call. */
	public static final IMManager onlyInstance = new IMManager();

	private static final Log sLog = LogFactory.getLog(IMManager.class);
	private static final int TIMEOUT_MS = 5000;
	private static final String AD_INACTIVE = "message-spool operational status is not AD-Active";
	/** Retrieve actions that answer every object of one class below the target, by class name. */
	private static final Map<String, String> RETRIEVE_ACTIONS = new HashMap<String, String>();

	static {
		RETRIEVE_ACTIONS.put("RetrieveMessageVPNSummaryStats", "MessageVPNStats");
		RETRIEVE_ACTIONS.put("RetrieveCSPFNeighborStats", "CSPFNeighborStats");
		RETRIEVE_ACTIONS.put("RetrieveCircuitPackSummaryInfos", "CircuitPackSummaryInfo");
		RETRIEVE_ACTIONS.put("RetrieveCacheInstanceRemoteInfos", "CacheInstanceRemoteInfo");
	}

	/** A router made by createRouter. */
	private static final class RouterEntry
	{
		final DistinguishedName mDN;
		final String mAddress;
		final int mPort;
		final String mUsername;
		final String mPassword;
		/** The data read last, for getNameBinding. */
		volatile RouterData mLastData;

		RouterEntry(DistinguishedName dn, String address, int port, String username, String password)
		{
			mDN = dn;
			mAddress = address;
			mPort = port;
			mUsername = username;
			mPassword = password;
		}
	}

	private final DistinguishedName mRootDN = new DistinguishedName(null, "");
	/** The routers by DN, in creation order; guarded by this. */
	private final Map<DistinguishedName, RouterEntry> mRouters = new LinkedHashMap<DistinguishedName, RouterEntry>();

	private IMManager()
	{
	}

	/** The root of all DNs; routers are its children. */
	public DistinguishedName getRootDN()
	{
		return mRootDN;
	}

	/**
	 * Answers a get request: the objects in the request's scope around its base DN that pass its
	 * filter's class, expression and paging, without the filter's excluded attributes.
	 *
	 * @throws IMException if the base is unknown, the router cannot be read, the filter cannot be
	 *         applied, or Queue / TopicEndpoint objects are asked for while the message spool is
	 *         not AD-Active
	 */
	public IMGetResponse performRequest(IMGetRequest request) throws IMException
	{
		if (request == null || request.getBaseDN() == null) {
			throw new IMException("A get request needs a base DN", request);
		}
		DistinguishedName base = request.getBaseDN();
		Scope scope = request.getScope();
		Filter filter = request.getFilter();
		Class<?> objectClass = (filter == null) ? null : filter.getObjectClass();
		boolean spooled = (objectClass == Queue.class || objectClass == TopicEndpoint.class);

		List<ManagedObject> inScope = new ArrayList<ManagedObject>();
		if (base.equals(mRootDN)) {
			if (scope == Scope.BASE_OBJECT) {
				inScope.add(new ManagedObject(mRootDN, "Root", PlainObject.class, new AttributeList()));
			} else {
				for (RouterEntry r : getRouters()) {
					if (scope == Scope.FIRST_LEVEL_ONLY) {
						inScope.add(registeredRouterObject(r));
					} else {
						RouterData data = fetch(r, request);
						if (spooled) {
							checkSpool(r, data, request);
						}
						inScope.addAll(data.getObjects());
					}
				}
			}
		} else {
			RouterEntry r = routerOf(base, request);
			RouterData data = fetch(r, request);
			if (data.get(base) == null) {
				throw new IMException("No managed object " + base, request);
			}
			if (spooled) {
				checkSpool(r, data, request);
			}
			inScope.addAll(data.select(base, scope));
		}

		List<ManagedObject> selected = select(inScope, filter, request);
		AttributeId[] excluded = (filter == null) ? null : filter.getExcludedAttributes();
		List<ManagedObjectDetails> details = new ArrayList<ManagedObjectDetails>();
		for (ManagedObject mo : selected) {
			details.add(toDetails(mo, excluded));
		}
		if (sLog.isDebugEnabled()) {
			sLog.debug(request + ": " + details.size() + " object(s)");
		}
		return new IMGetResponse(details);
	}

	/**
	 * Performs an action: createRouter on the root DN (arguments mgmtIPAddress, mgmtPort,
	 * mgmtUsername, mgmtPassword; result the router's DN), or one of the Retrieve actions on a
	 * router object (result a List of ManagedObjectDetails).
	 *
	 * @throws IMException if the action is unknown, its target or arguments are wrong, or the router
	 *         cannot be read
	 */
	public IMActionResponse performAction(IMAction action) throws IMException
	{
		if (action == null || action.getActionName() == null || action.getTargetDN() == null) {
			throw new IMException("An action needs a name and a target DN", action);
		}
		String name = action.getActionName();
		DistinguishedName target = action.getTargetDN();
		if (name.equals("createRouter")) {
			if (!target.equals(mRootDN)) {
				throw new IMException("createRouter is an action of the root DN, not of " + target, action);
			}
			return new IMActionResponse(createRouter(action), true);
		}
		if (!RETRIEVE_ACTIONS.containsKey(name) && !name.equals("RetrieveMessageVPNBridgeSummaryStats")) {
			throw new IMException("Unknown action '" + name + "'", action);
		}
		if (target.equals(mRootDN)) {
			throw new IMException(name + " is an action of a router object, not of the root DN", action);
		}
		RouterEntry r = routerOf(target, action);
		RouterData data = fetch(r, action);
		if (data.get(target) == null) {
			throw new IMException("No managed object " + target, action);
		}
		List<ManagedObjectDetails> result = new ArrayList<ManagedObjectDetails>();
		if (RETRIEVE_ACTIONS.containsKey(name)) {
			for (ManagedObject mo : data.selectClassBelow(target, RETRIEVE_ACTIONS.get(name))) {
				result.add(toDetails(mo, null));
			}
		} else {
			// The bridges (a page of them, with a paging filter), then the stats object below each.
			Attribute arg = action.getArguments().get(AttributeId.vpnBridgePageFilter);
			Filter filter = new Filter(MessageVPNBridge.class);
			if (arg != null && arg.getAttrValue() instanceof VpnBridgePagingFilter) {
				filter = (VpnBridgePagingFilter) arg.getAttrValue();
			} else if (arg != null) {
				throw new IMException(name + ": the vpnBridgePageFilter argument must be a VpnBridgePagingFilter", action);
			}
			List<ManagedObject> bridges = select(data.select(target, Scope.WHOLE_SUBTREE), filter, action);
			for (ManagedObject bridge : bridges) {
				for (ManagedObject mo : data.select(bridge.mDN, Scope.FIRST_LEVEL_ONLY)) {
					if (mo.mClassName.equals("MessageVPNBridgeStats")) {
						result.add(toDetails(mo, null));
					}
				}
			}
		}
		if (sLog.isDebugEnabled()) {
			sLog.debug(action + ": " + result.size() + " object(s)");
		}
		return new IMActionResponse(result, true);
	}

	/**
	 * The name binding of an object: its class and (reverseDN) its attributes, from the data read
	 * last from its router (read now if none was read yet).
	 *
	 * @throws IllegalArgumentException if no such object is known
	 * @throws IllegalStateException if the router has to be read and cannot be
	 */
	public NameBinding getNameBinding(DistinguishedName dn)
	{
		if (dn == null) {
			throw new IllegalArgumentException("No name binding for a null DN");
		}
		if (dn.equals(mRootDN)) {
			return new NameBinding(PlainObject.class, dn, new AttributeList());
		}
		RouterEntry r;
		try {
			r = routerOf(dn, "name binding of " + dn);
		} catch (IMException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		RouterData data = r.mLastData;
		if (data == null || data.get(dn) == null) {
			try {
				data = fetch(r, "name binding of " + dn);
			} catch (IMException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		ManagedObject mo = data.get(dn);
		if (mo == null) {
			throw new IllegalArgumentException("No managed object " + dn);
		}
		return new NameBinding(mo.mJavaClass, mo.mDN, mo.mAttributes);
	}

	/** Checks the router answers with these credentials, then registers it (replacing an older entry for the same address and port). */
	private DistinguishedName createRouter(IMAction action) throws IMException
	{
		AttributeList args = action.getArguments();
		String address = argText(args, AttributeId.mgmtIPAddress);
		String portText = argText(args, AttributeId.mgmtPort);
		if (address == null || address.isEmpty() || portText == null) {
			throw new IMException("createRouter needs the arguments mgmtIPAddress and mgmtPort", action);
		}
		int port;
		try {
			port = Integer.parseInt(portText.trim());
		} catch (NumberFormatException e) {
			throw new IMException("createRouter: mgmtPort '" + portText + "' is not a port number", action);
		}
		String username = argText(args, AttributeId.mgmtUsername);
		String password = argText(args, AttributeId.mgmtPassword);
		DistinguishedName dn = new DistinguishedName(mRootDN, address + ":" + port);
		RouterEntry entry = new RouterEntry(dn, address, port, (username == null) ? "" : username,
				(password == null) ? "" : password);
		fetch(entry, action);
		synchronized (this) {
			mRouters.put(dn, entry);
		}
		if (sLog.isInfoEnabled()) {
			sLog.info("Router " + dn + " created for user '" + entry.mUsername + "'");
		}
		return dn;
	}

	private static String argText(AttributeList args, AttributeId id)
	{
		Attribute a = args.get(id);
		return (a == null || a.getAttrValue() == null) ? null : Attribute.toText(a.getAttrValue());
	}

	private synchronized List<RouterEntry> getRouters()
	{
		return new ArrayList<RouterEntry>(mRouters.values());
	}

	/** The registered router whose object tree holds dn. */
	private RouterEntry routerOf(DistinguishedName dn, Object request) throws IMException
	{
		DistinguishedName routerDN = dn;
		while (routerDN.getParent() != null && !routerDN.getParent().equals(mRootDN)) {
			routerDN = routerDN.getParent();
		}
		RouterEntry r;
		synchronized (this) {
			r = mRouters.get(routerDN);
		}
		if (r == null) {
			throw new IMException("No router manages " + dn + " (createRouter was not done for it)", request);
		}
		return r;
	}

	/** A router under the root as the IM knows it without the network: its class and address. */
	private static ManagedObject registeredRouterObject(RouterEntry r)
	{
		AttributeList attrs = new AttributeList();
		attrs.add(AttributeId.mgmtIPAddress, r.mAddress);
		attrs.add(AttributeId.mgmtPort, Integer.valueOf(r.mPort));
		return new ManagedObject(r.mDN, "Router", Router.class, attrs);
	}

	/** Queue and TopicEndpoint objects can only be read while the message spool is AD-Active. */
	private static void checkSpool(RouterEntry r, RouterData data, Object request) throws IMException
	{
		String status = null;
		for (ManagedObject mo : data.getObjects()) {
			if (mo.mClassName.equals("MessageSpool")) {
				Attribute a = mo.mAttributes.get(AttributeId.operationalStatus);
				status = (a == null) ? "" : Attribute.toText(a.getAttrValue());
				break;
			}
		}
		if (status == null || !status.equalsIgnoreCase("AD-Active")) {
			throw new IMException("Router " + r.mDN + ": " + AD_INACTIVE + " (it is '"
					+ ((status == null) ? "no message spool" : status) + "')", request);
		}
	}

	/** The objects that pass the filter's class, expression and paging (in page order when paged). */
	private static List<ManagedObject> select(List<ManagedObject> objects, Filter filter, Object request)
			throws IMException
	{
		if (filter == null) {
			return objects;
		}
		Class<?> objectClass = filter.getObjectClass();
		List<ManagedObject> out = new ArrayList<ManagedObject>();
		for (ManagedObject mo : objects) {
			if ((objectClass == null || mo.mClassName.equals(objectClass.getSimpleName()))
					&& evaluate(filter.getExpression(), mo.mAttributes, request)) {
				out.add(mo);
			}
		}
		if (filter instanceof PagingFilter) {
			List<AttributeList> candidates = new ArrayList<AttributeList>();
			for (ManagedObject mo : out) {
				candidates.add(mo.mAttributes);
			}
			List<ManagedObject> page = new ArrayList<ManagedObject>();
			for (Integer i : ((PagingFilter) filter).nextPage(candidates)) {
				page.add(out.get(i));
			}
			return page;
		}
		return out;
	}

	/** Evaluates a postfix expression of AttributeFilters and AndOperators (null or empty: true). */
	private static boolean evaluate(Expression expression, AttributeList attrs, Object request) throws IMException
	{
		if (expression == null || expression.getElements().isEmpty()) {
			return true;
		}
		Deque<Boolean> stack = new ArrayDeque<Boolean>();
		for (Object element : expression.getElements()) {
			if (element instanceof AttributeFilter) {
				stack.push(((AttributeFilter) element).matches(attrs));
			} else if (element instanceof AndOperator) {
				if (stack.size() < 2) {
					throw new IMException("Filter expression " + expression.getElements()
							+ ": an AND needs two operands before it", request);
				}
				boolean right = stack.pop();
				boolean left = stack.pop();
				stack.push(left && right);
			} else {
				throw new IMException("Filter expression element " + element + " is not supported", request);
			}
		}
		if (stack.size() != 1) {
			throw new IMException("Filter expression " + expression.getElements() + " leaves " + stack.size()
					+ " results instead of one (an operator is missing)", request);
		}
		return stack.pop();
	}

	private static ManagedObjectDetails toDetails(ManagedObject mo, AttributeId[] excluded)
	{
		List<AttributeId> left = (excluded == null) ? null : Arrays.asList(excluded);
		AttributeList attrs = new AttributeList();
		for (Attribute a : mo.mAttributes) {
			if (left == null || !left.contains(a.getAttrId())) {
				attrs.add(a.getAttrId(), a.getAttrValue());
			}
		}
		return new ManagedObjectDetails(mo.mDN, attrs, new NameBinding(mo.mJavaClass, mo.mDN, mo.mAttributes));
	}

	/** Reads and parses the router's data; the router object carries the address and port it was created with. */
	private RouterData fetch(RouterEntry r, Object request) throws IMException
	{
		RouterData data = RouterData.parse(r.mDN, download(r, request), request);
		data.getRouter().mAttributes.add(AttributeId.mgmtIPAddress, r.mAddress);
		data.getRouter().mAttributes.add(AttributeId.mgmtPort, Integer.valueOf(r.mPort));
		r.mLastData = data;
		return data;
	}

	private static String download(RouterEntry r, Object request) throws IMException
	{
		String where = "Router " + r.mAddress + ":" + r.mPort;
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL("http", r.mAddress, r.mPort, "/").openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setUseCaches(false);
			String credentials = r.mUsername + ":" + r.mPassword;
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			int code = c.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new IMException(where + " refused the credentials of user '" + r.mUsername + "' (HTTP 401)", request);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IMException(where + " answered HTTP " + code + " " + c.getResponseMessage(), request);
			}
			InputStream in = c.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IMException(where + " cannot be reached: " + e, request, withMessages(e));
		} catch (RuntimeException e) {
			throw new IMException(where + " cannot be reached: " + e, request, withMessages(e));
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/** The cause itself if it and its causes all have messages, else one that does (same stack). */
	private static Throwable withMessages(Throwable t)
	{
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c.getMessage() == null) {
				IOException copy = new IOException(t.toString());
				copy.setStackTrace(t.getStackTrace());
				return copy;
			}
		}
		return t;
	}
}
