/*
 * Performs one blocking GET and reads the whole body into memory as a UTF-8 string.
 */
package org.cocos2dx.lua;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlRequest
{
	/** HTTP GET; returns the response body as a UTF-8 string. */
	public static String request(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

		// 10 s to connect and 10 s for each read wait; running out throws SocketTimeoutException,
		// which is an IOException.
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);

		// getInputStream throws on an error status (400 and up), so only a successful body is
		// returned; finally disconnects in every case.
		try (InputStream in = conn.getInputStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;

			while ((len = in.read(buffer)) != -1)
				body.write(buffer, 0, len);

			return body.toString("UTF-8");
		}
		finally
		{
			conn.disconnect();
		}
	}
}
