// Stand-in for the host program (netprobe) that receives the agent's dataviews over XML-RPC: keeps views in memory and prints them.
package com.dorlavan.stubs.netprobe;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Answers {@code _netprobe.managedEntityExists|samplerExists}, {@code ME.S.signOn|heartbeat|viewExists|createView|removeView}
 * and {@code ME.S.G-V.headlineExists|addHeadline|updateHeadline|updateEntireTable} for the managed entity/sampler pairs
 * given at start. Each changed view is printed to stdout as a block: {@code === ME.S.G-V ===}, then
 * {@code "  name = value"} per headline, then {@code "  cell | cell"} per table row (row 0 = the column names).
 */
public class NetProbeStandIn implements XmlRpcHandler {

	// Fault codes, as numbered by the agent's netprobe error list.
	static final int MISC_ERROR = 100;
	static final int NO_SUCH_METHOD = 200;
	static final int WRONG_PARAM_COUNT = 201;
	static final int NO_SUCH_SAMPLER = 202;
	static final int VIEW_EXISTS = 301;
	static final int NO_SUCH_VIEW = 302;
	static final int NO_SUCH_HEADLINE = 403;
	static final int HEADLINE_EXISTS = 404;

	/** One dataview: headlines in insertion order (null value = added, never updated) and table rows. */
	private static class View {
		final Map<String, String> mHeadlines = new LinkedHashMap<String, String>();
		List<List<String>> mRows = new ArrayList<List<String>>();
	}

	private final Set<String> mSamplers = new HashSet<String>();
	private final Set<String> mEntities = new HashSet<String>();
	/** Views by "ME.S.G-V". */
	private final Map<String, View> mViews = new LinkedHashMap<String, View>();

	public NetProbeStandIn(List<String> samplers) {
		for (String s : samplers) {
			int dot = s.indexOf('.');
			if (dot <= 0 || dot == s.length() - 1 || s.indexOf('.', dot + 1) >= 0) {
				throw new IllegalArgumentException("expected <managedEntity>.<sampler>, got " + s);
			}
			mSamplers.add(s);
			mEntities.add(s.substring(0, dot));
		}
	}

	@Override
	public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
		String method = request.getMethodName();
		Object[] p = new Object[request.getParameterCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = request.getParameter(i);
		}
		String[] parts = method.split("\\.", -1);
		if (parts.length == 2 && "_netprobe".equals(parts[0])) {
			if ("managedEntityExists".equals(parts[1])) {
				count(p, 1);
				return Boolean.valueOf(mEntities.contains(String.valueOf(p[0])));
			}
			if ("samplerExists".equals(parts[1])) {
				count(p, 1);
				return Boolean.valueOf(mSamplers.contains(String.valueOf(p[0])));
			}
		} else if (parts.length == 3) {
			return samplerCall(parts[0] + "." + parts[1], parts[2], p, method);
		} else if (parts.length == 4) {
			return viewCall(parts[0] + "." + parts[1], parts[0] + "." + parts[1] + "." + parts[2], parts[3], p, method);
		}
		throw fault(NO_SUCH_METHOD, "No such method: " + method);
	}

	private Object samplerCall(String sampler, String op, Object[] p, String method) throws XmlRpcException {
		if (!Arrays.asList("signOn", "heartbeat", "viewExists", "createView", "removeView").contains(op)) {
			throw fault(NO_SUCH_METHOD, "No such method: " + method);
		}
		checkSampler(sampler);
		if ("signOn".equals(op)) {
			count(p, 1);
			print("signOn " + sampler + " heartbeat=" + p[0]);
			return "OK";
		}
		if ("heartbeat".equals(op)) {
			count(p, 0);
			print("heartbeat " + sampler);
			return "OK";
		}
		if ("viewExists".equals(op)) {
			count(p, 1);
			return Boolean.valueOf(mViews.containsKey(sampler + "." + p[0]));
		}
		count(p, 2);
		String key = sampler + "." + p[1] + "-" + p[0];
		if ("createView".equals(op)) {
			if (mViews.containsKey(key)) {
				throw fault(VIEW_EXISTS, "View exists: " + key);
			}
			mViews.put(key, new View());
			printView(key);
		} else {
			if (mViews.remove(key) == null) {
				throw fault(NO_SUCH_VIEW, "No such view: " + key);
			}
			print("=== " + key + " removed ===");
		}
		return "OK";
	}

	private Object viewCall(String sampler, String key, String op, Object[] p, String method) throws XmlRpcException {
		if (!Arrays.asList("headlineExists", "addHeadline", "updateHeadline", "updateEntireTable").contains(op)) {
			throw fault(NO_SUCH_METHOD, "No such method: " + method);
		}
		checkSampler(sampler);
		View view = mViews.get(key);
		if (view == null) {
			throw fault(NO_SUCH_VIEW, "No such view: " + key);
		}
		if ("updateEntireTable".equals(op)) {
			count(p, 1);
			List<List<String>> rows = new ArrayList<List<String>>();
			for (Object row : asList(p[0], "table")) {
				List<String> cells = new ArrayList<String>();
				for (Object cell : asList(row, "table row")) {
					cells.add(String.valueOf(cell));
				}
				rows.add(cells);
			}
			if (!rows.equals(view.mRows)) {
				view.mRows = rows;
				printView(key);
			}
			return "OK";
		}
		if ("updateHeadline".equals(op)) {
			count(p, 2);
			String name = String.valueOf(p[0]);
			if (!view.mHeadlines.containsKey(name)) {
				throw fault(NO_SUCH_HEADLINE, "No such headline: " + name + " in " + key);
			}
			String value = String.valueOf(p[1]);
			if (!value.equals(view.mHeadlines.put(name, value))) {
				printView(key);
			}
			return "OK";
		}
		count(p, 1);
		String name = String.valueOf(p[0]);
		if ("headlineExists".equals(op)) {
			return Boolean.valueOf(view.mHeadlines.containsKey(name));
		}
		if (view.mHeadlines.containsKey(name)) {
			throw fault(HEADLINE_EXISTS, "Headline exists: " + name + " in " + key);
		}
		view.mHeadlines.put(name, null);
		return "OK";
	}

	private void checkSampler(String sampler) throws XmlRpcException {
		if (!mSamplers.contains(sampler)) {
			throw fault(NO_SUCH_SAMPLER, "No such sampler: " + sampler);
		}
	}

	private static void count(Object[] p, int expected) throws XmlRpcException {
		if (p.length != expected) {
			throw fault(WRONG_PARAM_COUNT, "Expected " + expected + " parameter(s), got " + p.length);
		}
	}

	/** An XML-RPC array arrives as Object[]; a List is accepted too. */
	private static List<?> asList(Object o, String what) throws XmlRpcException {
		if (o instanceof Object[]) {
			return Arrays.asList((Object[]) o);
		}
		if (o instanceof List) {
			return (List<?>) o;
		}
		throw fault(MISC_ERROR, "Expected an array as " + what + ", got " + o);
	}

	private static XmlRpcException fault(int code, String message) {
		return new XmlRpcException(code, message);
	}

	private void printView(String key) {
		View view = mViews.get(key);
		StringBuilder buf = new StringBuilder("=== ").append(key).append(" ===\n");
		for (Map.Entry<String, String> h : view.mHeadlines.entrySet()) {
			buf.append("  ").append(h.getKey()).append(" = ").append(h.getValue() == null ? "" : h.getValue()).append('\n');
		}
		for (List<String> row : view.mRows) {
			buf.append("  ");
			for (int i = 0; i < row.size(); i++) {
				buf.append(i == 0 ? "" : " | ").append(row.get(i));
			}
			buf.append('\n');
		}
		System.out.print(buf);
		System.out.flush();
	}

	private static void print(String line) {
		System.out.println(line);
		System.out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: NetProbeStandIn <port> <managedEntity.sampler> [<managedEntity.sampler> ...]");
			System.exit(2);
		}
		final NetProbeStandIn standIn = new NetProbeStandIn(Arrays.asList(args).subList(1, args.length));
		WebServer webServer = new WebServer(Integer.parseInt(args[0]), InetAddress.getByName("127.0.0.1"));
		XmlRpcStreamServer server = webServer.getXmlRpcServer();
		server.setHandlerMapping(new XmlRpcHandlerMapping() {
			@Override
			public XmlRpcHandler getHandler(String name) {
				return standIn;
			}
		});
		// Faults are answers here, not server errors: log only unexpected failures.
		server.setErrorLogger(new XmlRpcErrorLogger() {
			@Override
			public void log(String msg, Throwable t) {
				if (!(t instanceof XmlRpcException)) {
					super.log(msg, t);
				}
			}
		});
		webServer.start(); // the listener thread is not a daemon: it keeps the process alive
		print("netprobe stand-in listening on http://127.0.0.1:" + webServer.getPort() + "/xmlrpc for " + standIn.mSamplers);
	}
}
