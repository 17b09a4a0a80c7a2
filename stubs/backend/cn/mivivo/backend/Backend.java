// Stand-in for the game's back end (getchannel.php and login.php), for tests and runs only: the app
// keeps its own URLs and reaches this server through the JVM's http.proxyHost and http.proxyPort.
// getchannel.php answers from stubs/backend/channels.properties; login.php accepts a login
// when app, sdk, uin and sess are all given. Each request is logged under the tag "Backend".
package cn.mivivo.backend;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Backend
{
	private static final String TAG = "Backend";

	/** Starts the server on a free loopback port and points the JVM's HTTP proxy at it. */
	public static HttpServer start() throws IOException
	{
		Properties channels = new Properties();

		try (Reader reader = new InputStreamReader(new FileInputStream("stubs/backend/channels.properties"),
				StandardCharsets.UTF_8))
		{
			channels.load(reader);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

		server.createContext("/yijie_hongyou/getchannel.php", exchange -> {
			String channel = channels.getProperty(String.valueOf(query(exchange).get("id")));

			reply(exchange, channel == null ? "{\"ret\":1}" : "{\"ret\":0,\"channel\":\"" + channel + "\"}");
		});
		server.createContext("/yijie_hongyou/login.php", exchange -> {
			Map<String, String> query = query(exchange);
			boolean complete = true;

			for (String name : new String[] { "app", "sdk", "uin", "sess" })
				complete &= query.get(name) != null && !query.get(name).isEmpty();
			reply(exchange, complete ? "SUCCESS" : "FAIL");
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();

		Log.i(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');

				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		Log.i(TAG, "answer " + body);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
