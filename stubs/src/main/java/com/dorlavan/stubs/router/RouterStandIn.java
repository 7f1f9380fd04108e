// Stand-in for the appliance ("router") that the management library manages: a small HTTP server that serves the router data file.
package com.dorlavan.stubs.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves a router data file over HTTP on 127.0.0.1: every GET, on any path, with the right HTTP
 * Basic credentials gets the file as it is on disk at that moment (so editing the file changes
 * what the router reports at the next poll). Wrong or missing credentials get 401.
 * <p>
 * Usage: {@code java -cp ... com.dorlavan.stubs.router.RouterStandIn <port> <username> <password> <datafile>}
 * (port 0 picks a free port; the start line names it).
 */
public final class RouterStandIn implements HttpHandler
{
	private final String mCredentials;
	private final File mDataFile;

	private RouterStandIn(String username, String password, File dataFile)
	{
		mCredentials = username + ":" + password;
		mDataFile = dataFile;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 4) {
			System.err.println("usage: RouterStandIn <port> <username> <password> <datafile>");
			System.exit(2);
		}
		File dataFile = new File(args[3]).getAbsoluteFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(args[0])), 0);
		server.createContext("/", new RouterStandIn(args[1], args[2], dataFile));
		server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "router-stand-in");
				t.setDaemon(false);
				return t;
			}
		}));
		server.start();
		System.out.println("Router stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving "
				+ dataFile + " to user '" + args[1] + "'");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try {
			if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
				reply(exchange, 401, "Unauthorized\n");
			} else if (!exchange.getRequestMethod().equals("GET")) {
				exchange.getResponseHeaders().set("Allow", "GET");
				reply(exchange, 405, "Only GET is served\n");
			} else {
				byte[] data;
				try {
					data = Files.readAllBytes(mDataFile.toPath());
				} catch (IOException e) {
					reply(exchange, 500, "Cannot read " + mDataFile + ": " + e + "\n");
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private boolean isAuthorized(String header)
	{
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		try {
			String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			return given.equals(mCredentials);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
